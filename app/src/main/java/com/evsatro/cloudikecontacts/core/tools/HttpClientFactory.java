/*
 * Builds the OkHttp client for downloads when LazyKt.lazy first asks for it. It starts from
 * ContactManager's builder and adds header-level request logging sent to HttpLogger.
 */
package com.evsatro.cloudikecontacts.core.tools;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import com.evsatro.cloudikecontacts.core.ContactManager;

final class HttpClientFactory extends Lambda implements Function0 {

    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    HttpClientFactory() {
        super(0);
    }

    public final OkHttpClient createClient() {
        // Uses twenty-second read and write timeouts and turns off OkHttp's automatic retry on
        // connection failure, so failed connections reach InternalDownloader's own retry loops.
        return ContactManager.instance.createOkHttpBuilder()
                .addInterceptor((Interceptor) new HttpLoggingInterceptor(HttpLogger.INSTANCE).setLevel(HttpLoggingInterceptor.Level.HEADERS))
                .readTimeout(20L, TimeUnit.SECONDS).writeTimeout(20L, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
    }

    @Override
    public Object invoke() {
        return this.createClient();
    }
}
