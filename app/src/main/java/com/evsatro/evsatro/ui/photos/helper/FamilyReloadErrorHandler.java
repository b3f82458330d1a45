/*
 * Error callback for the family sync in PhotosHelper.reloadFamily that only logs the failure
 * message and does not retry.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class FamilyReloadErrorHandler implements Function1<Throwable, Unit> {
    public static final FamilyReloadErrorHandler INSTANCE = new FamilyReloadErrorHandler();

    FamilyReloadErrorHandler() {
    }

    @Override
    public Unit invoke(Throwable error) {
        onFamilyReloadError(error);
        return Unit.INSTANCE;
    }

    public final void onFamilyReloadError(Throwable error) {
        LogUtils.logInfo("PhotosHelper", "Reloading of family failed: " + error.getMessage());
    }
}
