/*
 * A singleton one-argument Kotlin function, called from the error callback of the cards stream in
 * BookNewUpdate.writeTo. It logs the failure with its throwable at error level and returns Unit.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.evsatro.logging.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ContactFetchErrorHandler extends Lambda implements Function1 {
    public static final ContactFetchErrorHandler INSTANCE = new ContactFetchErrorHandler();

    public final void logError(Throwable th) {
        Logger2.getLogger().error("BookNewUpdate", "The process of fetching the contact failed", th);
    }

    ContactFetchErrorHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        // An argument that is not a Throwable makes this cast fail with ClassCastException.
        logError((Throwable) obj);
        return Unit.INSTANCE;
    }
}
