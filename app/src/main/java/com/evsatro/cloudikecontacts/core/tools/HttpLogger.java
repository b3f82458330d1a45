/*
 * Passes each line from OkHttp's logging interceptor to Logger2 at info level, tagged the same as
 * the downloader's own messages.
 */
package com.evsatro.cloudikecontacts.core.tools;

import okhttp3.logging.HttpLoggingInterceptor;

import com.evsatro.logging.Logger2;

final class HttpLogger implements HttpLoggingInterceptor.Logger {

    public static final HttpLogger INSTANCE = new HttpLogger();

    @Override
    public final void log(String message) {
        Logger2.getLogger().info(TAG, message);
    }

    private static final String TAG = "InternalDownloader";
}
