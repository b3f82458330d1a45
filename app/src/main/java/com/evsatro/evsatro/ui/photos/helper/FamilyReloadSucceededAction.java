/*
 * Completion callback for the family sync in PhotosHelper.reloadFamily that only logs success.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class FamilyReloadSucceededAction implements Function0<Unit> {
    public static final FamilyReloadSucceededAction INSTANCE = new FamilyReloadSucceededAction();

    FamilyReloadSucceededAction() {
    }

    @Override
    public Unit invoke() {
        onFamilyReloadSucceeded();
        return Unit.INSTANCE;
    }

    public final void onFamilyReloadSucceeded() {
        LogUtils.logInfo("PhotosHelper", "Reloading of family succeeded");
    }
}
