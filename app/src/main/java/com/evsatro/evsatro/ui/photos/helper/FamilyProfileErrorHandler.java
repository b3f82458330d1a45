/*
 * Error callback for the family-profile observation started in PhotosHelper.reloadFamily. It only
 * logs the error message. Stored preferences stay unchanged when the error occurs.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class FamilyProfileErrorHandler implements Function1<Throwable, Unit> {
    public static final FamilyProfileErrorHandler INSTANCE = new FamilyProfileErrorHandler();

    FamilyProfileErrorHandler() {
    }

    @Override
    public Unit invoke(Throwable error) {
        logFamilyProfileError(error);
        return Unit.INSTANCE;
    }

    public final void logFamilyProfileError(Throwable error) {
        LogUtils.logInfo("PhotosHelper", "Update on family profile failed: " + error.getMessage());
    }
}
