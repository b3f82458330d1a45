/*
 * Error callback for PhotosHelper.reloadLocalGallery. It clears the stored subscription so that
 * the next call can start a new reload, then logs the message.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class LocalGalleryErrorHandler implements Function1<Throwable, Unit> {
    public static final LocalGalleryErrorHandler INSTANCE = new LocalGalleryErrorHandler();

    LocalGalleryErrorHandler() {
    }

    @Override
    public Unit invoke(Throwable error) {
        onError(error);
        return Unit.INSTANCE;
    }

    public final void onError(Throwable error) {
        // Without this reset, reloadLocalGallery would still see a non-null subscription. Clearing
        // the field keeps the in-progress check from depending on the old disposable's state.
        PhotosHelper.setLocalGallerySubscription(PhotosHelper.instance, null);
        LogUtils.logInfo("PhotosHelper", "Reloading of local gallery: " + error.getMessage());
    }
}
