/*
 * A singleton no-argument Kotlin function, used as the onComplete callback of the cards stream in
 * BookNewUpdate.writeTo. Invoking it logs an info message and returns Unit.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.evsatro.logging.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ContactFetchCompletedAction extends Lambda implements Function0 {
    public static final ContactFetchCompletedAction INSTANCE = new ContactFetchCompletedAction();

    public final void logCompletion() {
        Logger2.getLogger().info("BookNewUpdate", "Contact fetch process completed");
    }

    ContactFetchCompletedAction() {
        // An arity of 0 matches Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        logCompletion();
        return Unit.INSTANCE;
    }
}
