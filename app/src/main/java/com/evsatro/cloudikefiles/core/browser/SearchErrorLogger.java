/*
 * Logs a failed search-page request as an error under the FsBrwsr tag, giving only the message.
 * searchFiles attaches it with doOnError, before the failure is swapped for a last-page result.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.logging.Logger2;

import io.reactivex.functions.Consumer;

final class SearchErrorLogger<T> implements Consumer<Throwable> {
    public static final SearchErrorLogger INSTANCE = new SearchErrorLogger();

    SearchErrorLogger() {
    }

    @Override
    public final void accept(Throwable th) {
        Logger2 logger = Logger2.getLogger();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Error received ");
        stringBuilder.append(th.getMessage());
        logger.error("FsBrwsr", stringBuilder.toString());
    }
}
