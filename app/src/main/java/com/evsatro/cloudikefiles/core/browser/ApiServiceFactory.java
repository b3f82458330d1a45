/*
 * Builds the files API client on first use. It takes the shared HTTP client builder from
 * FileManager and adds a BASIC-level logging interceptor that writes through HttpLogger. It then
 * hands that client to the shared Retrofit builder. FileBrowser wraps the single INSTANCE in a
 * lazy value, so this runs once per browser.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.core.FileManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

final class ApiServiceFactory extends Lambda<FilesApi> implements Function0<FilesApi> {
    public static final ApiServiceFactory INSTANCE = new ApiServiceFactory();

    ApiServiceFactory() {
        super(0);
    }

    @Override
    public final FilesApi invoke() {
        // BASIC logs the request and response lines only, without headers or bodies.
        OkHttpClient client = FileManager.Companion.getInstance().createHttpClientBuilder().addInterceptor((Interceptor) new HttpLoggingInterceptor((HttpLoggingInterceptor.Logger) HttpLogger.INSTANCE).setLevel(HttpLoggingInterceptor.Level.BASIC)).build();
        return (FilesApi) FileManager.Companion.getInstance().createRetrofitBuilder().client(client).build().create(FilesApi.class);
    }
}
