/*
 * Completion callback that does nothing, passed to subscribeBy in TaskResultSource. There take(1)
 * ends the stream, and OnNextHandler has already settled the Single by then.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpCallback extends Lambda implements Function0 {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    NoOpCallback() {
        super(0);
    }

    public final void doNothing() {
    }

    @Override
    public Object invoke() {
        doNothing();
        return Unit.INSTANCE;
    }
}
