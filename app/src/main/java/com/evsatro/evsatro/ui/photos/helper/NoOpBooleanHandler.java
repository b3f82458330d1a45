/*
 * Shared Boolean callback that ignores its result, used as the default onFinish of
 * PhotosHelper.copyPhotos. The value is unboxed, so a null argument would throw.
 */
package com.evsatro.evsatro.ui.photos.helper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class NoOpBooleanHandler implements Function1<Boolean, Unit> {
    public static final NoOpBooleanHandler INSTANCE = new NoOpBooleanHandler();

    NoOpBooleanHandler() {
    }

    @Override
    public Unit invoke(Boolean value) {
        onResult(value.booleanValue());
        return Unit.INSTANCE;
    }

    public final void onResult(boolean result) {
    }
}
