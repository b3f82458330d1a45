/*
 * Shared Function0 that does nothing, used as the default onFail callback of
 * PhotosHelper.shareLink.
 */
package com.evsatro.evsatro.ui.photos.helper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NoOpAction implements Function0<Unit> {
    public static final NoOpAction INSTANCE = new NoOpAction();

    NoOpAction() {
    }

    @Override
    public Unit invoke() {
        doNothing();
        return Unit.INSTANCE;
    }

    public final void doNothing() {
    }
}
