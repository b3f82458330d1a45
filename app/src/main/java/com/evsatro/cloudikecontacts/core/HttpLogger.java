/*
 * Forwards each OkHttp logging line to the app logger at debug level under the "CnMgr" tag.
 */
package com.evsatro.cloudikecontacts.core;

import com.evsatro.logging.Logger2;

import okhttp3.logging.HttpLoggingInterceptor;

final class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpLogger instance = new HttpLogger();

    HttpLogger() {
    }

    @Override
    public final void log(String message) {
        Logger2.getLogger().debug("CnMgr", message);
    }
}
