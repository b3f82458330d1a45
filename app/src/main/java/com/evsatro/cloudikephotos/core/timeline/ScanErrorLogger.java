/*
 * Stateless singleton onError callback for the media event stream: it logs the Throwable at info
 * level under the scan controller tag and returns Unit, so the error is never rethrown.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.logging.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ScanErrorLogger extends Lambda implements Function1 {
    public static final ScanErrorLogger INSTANCE = new ScanErrorLogger();

    public Object invoke(Object o) {
        this.logError((Throwable) o);
        return Unit.INSTANCE;
    }

    public final void logError(Throwable it) {
        Logger2.getLogger().info("PhScanController", "Error received from MediaEventOnSubs", it);
    }

    ScanErrorLogger() {
        super(1);
    }
}
