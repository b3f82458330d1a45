/*
 * doOnSubscribe hook for PhotosHelper.reloadLocalGallery that only logs the start. The
 * subscription itself is stored by the caller.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

final class LocalGalleryStartedHandler implements Consumer<Disposable> {
    public static final LocalGalleryStartedHandler INSTANCE = new LocalGalleryStartedHandler();

    LocalGalleryStartedHandler() {
    }

    @Override
    public void accept(Disposable disposable) {
        onLocalGalleryReloadStarted(disposable);
    }

    public final void onLocalGalleryReloadStarted(Disposable disposable) {
        LogUtils.logInfo("PhotosHelper", "Reloading of local gallery started");
    }
}
