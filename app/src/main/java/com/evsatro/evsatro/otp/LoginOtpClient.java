/*
 * Builds the Retrofit service for the login OTP API once, on first request, and hands that same
 * instance to every later caller. getService runs initService under a lock the first time it is
 * called. initService chooses an OkHttp builder: when the app's user agent is non-empty it gets
 * 60-second timeouts and a User-Agent header; otherwise it uses OkHttp defaults. It then adds
 * basic HTTP logging routed to Logger2 and binds Retrofit to the configured base URL, with Gson
 * parsing and RxJava2 call adapters.
 */
package com.evsatro.evsatro.otp;

import com.app.core.AppContext;
import com.ApiConfig;
import com.evsatro.logging.Logger2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class LoginOtpClient {

    /**
     * Static, so every caller shares one service; it stays null until initService assigns it.
     */
    private static LoginOtpService service;
    /**
     * Set only after initService returns normally, so if initService throws, the flag stays false
     * and the next getService call retries the whole build.
     */
    private static boolean initialized;

    public static final LoginOtpClient instance = new LoginOtpClient();

    private LoginOtpClient() {}

    /**
     * The method is synchronized, so two threads calling it for the first time build only one
     * client.
     */
    public final synchronized LoginOtpService getService() {
        if (!initialized) {
            initService();
            initialized = true;
        }
        LoginOtpService service = this.service;
        if (service == null) {
            Intrinsics.throwUninitializedPropertyAccessException("svc");
        }
        return service;
    }

    private final void initService() {
        String userAgent = AppContext.getUserAgent();
        Intrinsics.checkNotNullExpressionValue(userAgent, "userAgent");
        OkHttpClient.Builder builder;
        // An empty user agent falls back to a bare builder, so no timeouts are set and no
        // User-Agent header is added.
        if (!(userAgent.length() == 0)) {
            builder = buildHttpClient(userAgent);
        } else {
            builder = new OkHttpClient.Builder();
        }
        // The logging interceptor is added after the header interceptor, so at BASIC level it logs
        // request and response lines for the request as the header interceptor rebuilt it.
        builder.addInterceptor(new HttpLoggingInterceptor(LoginOtpLogger.instance).setLevel(HttpLoggingInterceptor.Level.BASIC));
        OkHttpClient httpClient = builder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build();
        Object api = retrofit.create(LoginOtpService.class);
        Intrinsics.checkNotNullExpressionValue(api, "retrofit.create(LoginOtpService::class.java)");
        service = (LoginOtpService) api;
    }

    private final OkHttpClient.Builder buildHttpClient(String userAgent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(60L, TimeUnit.SECONDS)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentInterceptor(userAgent));
        Intrinsics.checkNotNullExpressionValue(builder, "OkHttpClient.Builder()\n \u2026equest)\n                }");
        return builder;
    }

    // Adds the User-Agent header to every outgoing request.
    final class UserAgentInterceptor implements Interceptor {
        final String userAgent;

        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            Request newRequest;
            newRequest = chain.request();
            // header() replaces any User-Agent value already on the request rather than adding a
            // second one. The method and body are copied unchanged.
            return chain.proceed(newRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .method(newRequest.method(), newRequest.body())
                    .build());
        }

        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }
    }

    static final class LoginOtpLogger implements HttpLoggingInterceptor.Logger {
        public static final LoginOtpLogger instance = new LoginOtpLogger();

        @Override
        public final void log(String message) {
            // Each OkHttp log line is sent at verbose level under the LoginOtp tag.
            Logger2.getLogger().verbose("LoginOtp", message);
        }
    }
}
