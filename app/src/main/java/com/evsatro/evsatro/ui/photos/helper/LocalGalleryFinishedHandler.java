/*
 * Completion callback for PhotosHelper.reloadLocalGallery that clears the stored subscription so a
 * new reload may start, then logs that the reload finished.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.tool.LogUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class LocalGalleryFinishedHandler implements Function0<Unit> {
    public static final LocalGalleryFinishedHandler INSTANCE = new LocalGalleryFinishedHandler();

    LocalGalleryFinishedHandler() {
    }

    @Override
    public Unit invoke() {
        onFinished();
        return Unit.INSTANCE;
    }

    public final void onFinished() {
        PhotosHelper.setLocalGallerySubscription(PhotosHelper.instance, null);
        LogUtils.logInfo("PhotosHelper", "Reloading of local gallery finished");
    }
}
