/*
 * Implements an upload handler whose item handling only rebuilds a log tag from its index and the
 * worker's foreground state. The API factory gets its client through clientOf, so creating the
 * Retrofit PhotoApi also forces the OkHttp client to be built. The client's logging interceptor
 * then reads the current tag on each line it logs.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger2;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * handleItem only refreshes the log tag and uses nothing from the item.
 */
public final class FakeUploader implements UploadHandler {

    public static final Companion2 companion = new Companion2(null);

    // fake
    private final int fakeIndex;
    /**
     * Only its foreground flag is read, in handleItem.
     */
    private final UploadWorker uploaderWrapper;
    private String tag;
    /**
     * The client and the API are built on first use, not in the constructor.
     */
    private final Lazy httpClient;
    private final Lazy apiService;
    private final Random random;

    private OkHttpClient getHttpClient() {
        return (OkHttpClient)httpClient.getValue();
    }

    public FakeUploader(int fakeIndex, UploadWorker uploaderWrapper) {
        this.fakeIndex = fakeIndex;
        this.uploaderWrapper = uploaderWrapper;
        this.httpClient = LazyKt.lazy(new HttpClientFactory());
        this.apiService = LazyKt.lazy(new ApiFactory());
        this.random = new Random();
    }

    /**
     * Lets the logging callback in HttpClientFactory read the private tag, which is still null if
     * a request is logged before handleItem runs.
     */
    public static final String getTag(FakeUploader uploader) {
        return uploader.tag;
    }

    /**
     * Gives ApiFactory access to the lazily built client; the first call here runs
     * HttpClientFactory.
     */
    public static final OkHttpClient clientOf(FakeUploader uploader) {
        return uploader.getHttpClient();
    }

    public void handleItem(UploaderItem item) {
        String fgSuffix = this.uploaderWrapper.isForeground() ? "F" : "";
        // Index 3 gives "PhUploadFake-3F-" while the worker is in the foreground and
        // "PhUploadFake-3-" otherwise. Until the first call the tag is null.
        this.tag = "PhUploadFake-" + this.fakeIndex + fgSuffix + "-";
    }

    public static final class Companion2 {
        private Companion2() {
        }

        public Companion2(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final class HttpClientFactory extends Lambda implements Function0 {

        public final OkHttpClient buildHttpClient() {
            // Headers are logged but not bodies, and the connect and read timeouts are each 30
            // seconds.
            return PhotoManager.INSTANCE.buildHttpClientBuilder()
                    .addInterceptor((Interceptor)(new HttpLoggingInterceptor((HttpLoggingInterceptor.Logger)(new HttpLoggingInterceptor.Logger() {
                        public final void log(String s) {
                            // The tag is read at each log call, so log lines carry the tag from
                            // the latest handleItem.
                            Logger2.getLogger().debug(FakeUploader.getTag(FakeUploader.this), s);
                        }
                    }))).setLevel(HttpLoggingInterceptor.Level.HEADERS))
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
        }

        /**
         * Kotlin's lazy calls invoke on the first getValue and keeps the result for later calls.
         */
        public Object invoke() {
            return this.buildHttpClient();
        }

        HttpClientFactory() {
            super(0);
        }
    }

    private final class ApiFactory extends Lambda implements Function0 {

        public final PhotoApi createApi() {
            // The Retrofit base settings come from PhotoManager and only the client is replaced,
            // so API calls share this client's logging and timeouts.
            return PhotoManager.INSTANCE.createRetrofitBuilder()
                    .client(FakeUploader.clientOf(FakeUploader.this))
                    .build()
                    .create(PhotoApi.class);
        }

        public Object invoke() {
            return this.createApi();
        }

        ApiFactory() {
            super(0);
        }
    }
}
