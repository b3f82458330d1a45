package com.evsatro.evsatro.otp;

import com.app.core.AppContext;
import com.ApiConfig;
import com.evsatro.logging.Logger2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.e.b.k;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.u;
import okhttp3.x;

import retrofit2.adapter.rxjava2.g;
import retrofit2.f;
import retrofit2.r;

/**
 * Holds one lazily built LoginOtpService for the whole app. Callers obtain it only through
 * instance.getService().
 */
public final class LoginOtpClient {

    private static LoginOtpService service;
    private static boolean initialized;

    public static final LoginOtpClient instance = new LoginOtpClient();

    private LoginOtpClient() {}

    /**
     * Synchronized so that two threads making the first call build the service only once.
     * initialized is set only after initService returns, so a throw in it leaves the flag false
     * and the next call tries again.
     */
    public final synchronized LoginOtpService getService() {
        if (!initialized) {
            initService();
            initialized = true;
        }
        LoginOtpService service = this.service;
        if (service == null) {
            k.b("svc");
        }
        return service;
    }

    private final void initService() {
        String userAgent = AppContext.getUserAgent();
        k.b(userAgent, "userAgent");
        x.a_2 builder;
        // An empty user agent skips buildHttpClient, so that client gets neither the User-Agent
        // interceptor nor the 60-second timeouts.
        if (!(userAgent.length() == 0)) {
            builder = buildHttpClient(userAgent);
        } else {
            builder = new x.a_2();
        }
        // Logging is added on both paths, so every request is logged at BASIC level under the
        // "LoginOtp" tag.
        builder.a(new okhttp3.a.a_2(LoginOtpLogger.instance).a(okhttp3.a.a_2.a_3.BASIC));
        x httpClient = builder.a();
        r retrofit = new r.a_2()
                .a(ApiConfig.getBaseUrl())
                .a((f.a_2)retrofit2.a.a.a_2.a())
                .a((retrofit2.c_2.a_2)g.a())
                .a(httpClient)
                .a();
        Object api = retrofit.a(LoginOtpService.class);
        k.b(api, "retrofit.create(LoginOtpService::class.java)");
        service = (LoginOtpService) api;
    }

    private final x.a_2 buildHttpClient(String userAgent) {
        x.a_2 builder = new x.a_2()
                .c(60L, TimeUnit.SECONDS)
                .b(60L, TimeUnit.SECONDS)
                .d(60L, TimeUnit.SECONDS)
                .a(new UserAgentInterceptor(userAgent));
        k.b(builder, "OkHttpClient.Builder()\n \u2026equest)\n                }");
        return builder;
    }

    // Adds the User-Agent header to every outgoing request.
    final class UserAgentInterceptor implements u {
        final String userAgent;

        @Override
        public final ac a(u.a_2 chain) throws IOException {
            aa newRequest;
            newRequest = chain.a();
            return chain.a(newRequest.e()
                    .a("User-Agent", userAgent)
                    .a(newRequest.b(), newRequest.d())
                    .b());
        }

        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }
    }

    /**
     * Forwards HTTP log lines to Logger2 at verbose level.
     */
    static final class LoginOtpLogger implements okhttp3.a.a_2.b_2 {
        public static final LoginOtpLogger instance = new LoginOtpLogger();

        @Override
        public final void log(String message) {
            Logger2.getLogger().verbose("LoginOtp", message);
        }
    }
}
