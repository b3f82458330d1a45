/*
 * Computes whether the account still has storage room and emits the answer as a single Boolean.
 * Each subscription builds an OkHttp client with the app's TLS setup and a User-Agent interceptor,
 * then creates AccountService through Retrofit with Gson and RxJava2 adapters and fetches the
 * account for the stored auth token. The request runs on the io scheduler and its result is
 * observed on the Android main thread. There AccountViewConsumer turns the quota and storage sizes
 * into the emitted value, while network or parse errors go to the emitter's onError.
 */
package com.evsatro.evsatro.ui.logbook;

import com.app.core.AppContext;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.ui.logbook.api.AccountService;
import com.evsatro.evsatro.ui.logbook.api.AccountView;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;

import com.ApiConfig;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class StorageQuotaChecker implements SingleOnSubscribe<Boolean> {

    public static final Companion Companion = new Companion(null);
    /**
     * Replaced with a newly built service on every subscribe call; only subscribe reads it.
     */
    private AccountService accountService;

    /**
     * Has no members of its own, so the static Companion instance carries no state.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public void subscribe(final SingleEmitter<Boolean> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        String baseUrl = ApiConfig.getBaseUrl();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        Intrinsics.checkNotNullExpressionValue(prefs, "prefs");
        String token = prefs.getAuthToken();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SSLSocketFactory sslSocketFactory = App.getSslSocketFactory();
        X509TrustManager trustManager = App.getTrustManager();
        // The app's socket factory is installed only when both it and its trust manager exist;
        // otherwise OkHttp keeps its default TLS setup.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        builder.addInterceptor(UserAgentInterceptor.INSTANCE);
        Retrofit.Builder retroBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build());
        // A new Retrofit instance is built on each subscription, so the base URL is read afresh
        // for every check.
        Object createService = retroBuilder.build().create(AccountService.class);
        Intrinsics.checkNotNullExpressionValue(createService, "retroBuilder.build().cre\u2026countService::class.java)");
        this.accountService = (AccountService) createService;
        AccountService accountService = this.accountService;
        // Throws if no token is stored, before any request is sent.
        Intrinsics.checkNotNullExpressionValue(token, "token");
        // The stored auth token is sent as the request header declared in AccountService; the
        // result reaches the emitter through AccountViewConsumer, a failure through onError.
        accountService.getAccount(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AccountViewConsumer(emitter), emitter::onError);
    }

    /**
     * Stateless interceptor shared through INSTANCE. It copies each outgoing request with
     * User-Agent set to AppContext's value, replacing any existing User-Agent header, and passes
     * the copy down the chain.
     */
    static final class UserAgentInterceptor implements Interceptor {
        public static final UserAgentInterceptor INSTANCE = new UserAgentInterceptor();

        UserAgentInterceptor() {
        }

        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Intrinsics.checkNotNullExpressionValue(request, "chain.request()");
            Request newRequest = request.newBuilder().header("User-Agent", AppContext.getUserAgent()).build();
            Intrinsics.checkNotNullExpressionValue(newRequest, "request.newBuilder()\n   \u2026                 .build()");
            return chain.proceed(newRequest);
        }
    }

    /**
     * Receives the parsed account on the main thread and completes the waiting Single with the
     * quota result.
     */
    static final class AccountViewConsumer<T> implements Consumer<AccountView> {
        final SingleEmitter emitter;

        AccountViewConsumer(SingleEmitter emitter) {
            this.emitter = emitter;
        }

        @Override
        public void accept(AccountView accountView) {
            checkQuota(accountView);
        }

        // Emits true while the used storage stays below 90% of the quota; a negative quota always emits true.
        public final void checkQuota(AccountView accountView) {
            if (accountView.getQuotaSize() < 0) {
                this.emitter.onSuccess(true);
                return;
            }
            // The limit is truncated to a whole number. Quota 1000 gives 900, so storage 899 emits
            // true and 900 emits false; quota 0 gives 0, so storage 0 emits false.
            long minLimit = (long) (((double) accountView.getQuotaSize()) * 0.9d);
            this.emitter.onSuccess(Boolean.valueOf(accountView.getStorageSize() < minLimit));
        }
    }
}
