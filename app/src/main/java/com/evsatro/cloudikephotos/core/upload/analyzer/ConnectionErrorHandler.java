/*
 * Logs at debug level, under the connection tag, an error from the network or config stream; the
 * single shared INSTANCE is passed as the onError callback by ConnectionConditionAnalyzer.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.logging.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ConnectionErrorHandler extends Lambda implements Function1 {
    public final void logError(Throwable it) {
        Logger2.getLogger().debug("PhConnectAnalyzer", "Error occurred in one of condition observables", it);
    }

    @Override
    public Object invoke(Object p1) {
        logError((Throwable) p1);
        return Unit.INSTANCE;
    }

    public static final ConnectionErrorHandler INSTANCE = new ConnectionErrorHandler();

    ConnectionErrorHandler() {
        super(1);
    }
}
