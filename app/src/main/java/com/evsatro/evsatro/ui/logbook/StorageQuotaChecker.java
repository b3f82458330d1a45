package com.evsatro.evsatro.ui.logbook;

import com.app.core.AppContext;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.ui.logbook.api.AccountService;
import com.evsatro.evsatro.ui.logbook.api.AccountView;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;

import com.ApiConfig;

import io.reactivex.u;
import io.reactivex.w;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.e.b.k;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.x;

import retrofit2.r;

/**
 * Checks, per subscription, whether the account still has room below 90% of its quota, using a
 * fresh Retrofit client each time.
 */
public final class StorageQuotaChecker implements w<Boolean> {

    public static final Companion Companion = new Companion(null);
    private AccountService accountService;

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.e.b.g defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public void a(final u<Boolean> emitter) {
        k.d(emitter, "emitter");
        String baseUrl = ApiConfig.getBaseUrl();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        k.b(prefs, "prefs");
        String token = prefs.getAuthToken();
        x.a_2 builder = new x.a_2();
        SSLSocketFactory sslSocketFactory = App.getSslSocketFactory();
        X509TrustManager trustManager = App.getTrustManager();
        // The custom TLS pair is applied only when both the socket factory and the trust manager
        // exist; with either one missing, the client builder keeps its defaults.
        if (sslSocketFactory != null && trustManager != null) {
            builder.a(sslSocketFactory, trustManager);
        }
        builder.a(UserAgentInterceptor.INSTANCE);
        r.a_2 retroBuilder = new r.a_2()
                .a(baseUrl)
                .a(retrofit2.a.a.a_2.a())
                .a(retrofit2.adapter.rxjava2.g.a())
                .a(builder.a());
        // The service is rebuilt on every call, so changes to the base URL or TLS objects take
        // effect on the next check.
        Object createService = retroBuilder.a().a(AccountService.class);
        k.b(createService, "retroBuilder.build().cre\u2026countService::class.java)");
        this.accountService = (AccountService) createService;
        AccountService accountService = this.accountService;
        k.b(token, "token");
        // The stored auth token is sent as the request header declared in AccountService; the
        // result reaches the emitter only through AccountViewConsumer.
        accountService.getAccount(token)
                .b(io.reactivex.i.a_2.b())
                .a(io.reactivex.a.b.a_2.a())
                .d((io.reactivex.c.g) new AccountViewConsumer(emitter));
    }

    static final class UserAgentInterceptor implements okhttp3.u {
        public static final UserAgentInterceptor INSTANCE = new UserAgentInterceptor();

        UserAgentInterceptor() {
        }

        @Override
        public final ac a(okhttp3.u.a_2 chain) throws IOException {
            aa request = chain.a();
            k.b(request, "chain.request()");
            // Every request from this client carries the app's User-Agent from AppContext,
            // whatever the caller set.
            aa newRequest = request.e().b("User-Agent", AppContext.getUserAgent()).b();
            k.b(newRequest, "request.newBuilder()\n   \u2026                 .build()");
            return chain.a(newRequest);
        }
    }

    static final class AccountViewConsumer<T> implements io.reactivex.c.g<AccountView> {
        final u emitter;

        AccountViewConsumer(u emitter) {
            this.emitter = emitter;
        }

        @Override
        public void accept(AccountView accountView) {
            checkQuota(accountView);
        }

        // Emits true while the used storage stays below 90% of the quota; a negative quota always emits true.
        public final void checkQuota(AccountView accountView) {
            if (accountView.getQuotaSize() < 0) {
                this.emitter.a(true);
                return;
            }
            // Example: quota 1000 gives a limit of 900, so storage 899 passes true and 900 passes
            // false. A quota of exactly 0 gives a limit of 0, so any non-negative storage passes
            // false.
            long minLimit = (long) (((double) accountView.getQuotaSize()) * 0.9d);
            this.emitter.a(Boolean.valueOf(accountView.getStorageSize() < minLimit));
        }
    }
}
