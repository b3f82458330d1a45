/*
 * doOnSubscribe hook for the family sync in PhotosHelper.reloadFamily that logs when the sync
 * starts. The Disposable it receives is not kept.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

final class FamilyReloadStartedHandler implements Consumer<Disposable> {
    public static final FamilyReloadStartedHandler INSTANCE = new FamilyReloadStartedHandler();

    FamilyReloadStartedHandler() {
    }

    @Override
    public void accept(Disposable disposable) {
        onFamilyReloadStarted(disposable);
    }

    public final void onFamilyReloadStarted(Disposable disposable) {
        LogUtils.logInfo("PhotosHelper", "Reloading of family started");
    }
}
