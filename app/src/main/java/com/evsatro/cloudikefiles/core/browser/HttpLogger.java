/*
 * Forwards each line from OkHttp's logging interceptor to Logger2 at info level under the FsBrwsr
 * tag. ApiServiceFactory installs it.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.logging.Logger2;

import okhttp3.logging.HttpLoggingInterceptor;

final class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpLogger INSTANCE = new HttpLogger();

    HttpLogger() {
    }

    @Override
    public final void log(String message) {
        Logger2.getLogger().info("FsBrwsr", message);
    }
}
