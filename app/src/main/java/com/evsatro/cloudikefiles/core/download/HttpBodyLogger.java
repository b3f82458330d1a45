/*
 * Forwards each line from an OkHttp logging interceptor to the debug log under the worker's tag;
 * the worker's body-logging client uses it.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.logging.Logger2;

import okhttp3.logging.HttpLoggingInterceptor;

final class HttpBodyLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpBodyLogger INSTANCE = new HttpBodyLogger();

    @Override
    public final void log(String message) {
        Logger2.getLogger().debug(FileDownloadWorker.LOG_TAG, message);
    }
}
