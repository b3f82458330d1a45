/*
 * Forwards each line from the OkHttp logging interceptor of FsOfflineUpdater's HTTP client to the
 * app logger under the FsOfflineUpdater tag.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.logging.Logger2;

import okhttp3.logging.HttpLoggingInterceptor;

final class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpLogger INSTANCE = new HttpLogger();

    @Override
    public final void log(String it) {
        Logger2.getLogger().i("FsOfflineUpdater", it);
    }

    HttpLogger() {
    }
}
