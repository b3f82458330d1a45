/*
 * Builds the BookApi client by taking OkHttp and Retrofit builders from ContactManager, adding
 * logging and gzip interceptors, setting timeouts and creating the API proxy. As a Function0, the
 * shared instance can be passed where a no-argument function is expected.
 */
package com.evsatro.cloudikecontacts.core;

import com.evsatro.cloudikecontacts.api.BookApi;
import com.evsatro.cloudikecontacts.network.interceptor.GzipRequestInterceptor;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

final class ApiServiceFactory extends Lambda implements Function0 {
    public static final ApiServiceFactory instance = new ApiServiceFactory();

    ApiServiceFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createApiService();
    }

    public final BookApi createApiService() {
        // Logging is added before gzip, so it records headers as they were before compression.
        // Read and write timeouts are 20 seconds each.
        OkHttpClient client = ContactManager.instance.createOkHttpBuilder().addInterceptor(new HttpLoggingInterceptor(HttpLogger.instance).setLevel(HttpLoggingInterceptor.Level.HEADERS)).addInterceptor(new GzipRequestInterceptor()).readTimeout(20L, TimeUnit.SECONDS).writeTimeout(20L, TimeUnit.SECONDS).build();
        return ContactManager.instance.createRetrofitBuilder().client(client).build().create(BookApi.class);
    }
}
