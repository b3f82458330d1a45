/*
 * Shared Function0 that does nothing, used as an empty onComplete or onFinish callback.
 */
package com.evsatro.evsatro.ui.photos.helper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class EmptyAction implements Function0<Unit> {
    public static final EmptyAction INSTANCE = new EmptyAction();

    EmptyAction() {
    }

    @Override
    public Unit invoke() {
        doNothing();
        return Unit.INSTANCE;
    }

    public final void doNothing() {
    }
}
