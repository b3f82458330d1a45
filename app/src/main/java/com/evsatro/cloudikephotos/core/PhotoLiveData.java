package com.evsatro.cloudikephotos.core;

import androidx.lifecycle.MutableLiveData;

import com.evsatro.cloudikephotos.core.upload.analyzer.UploadController;

import io.reactivex.subjects.BehaviorSubject;

import java.util.function.Function;

/**
 * The timeline's states for observers: cloud sync done, local sync done, storage permissions
 * granted. The personal timeline's states also tell the upload controller whether the backend
 * and the local gallery are ready and the permission granted.
 */
public final class PhotoLiveData {
    private final MutableLiveData<Boolean> internalTimelineRemoteSyncLiveData;
    private final MutableLiveData<Boolean> internalTimelineLocalSyncLiveData;
    private final MutableLiveData<Boolean> internalPermissionsLiveData;

    PhotoLiveData(boolean isFamily) {
        internalTimelineRemoteSyncLiveData = signal(isFamily, UploadController::getBackendReady);
        internalTimelineLocalSyncLiveData = signal(isFamily, UploadController::getLocalGalleryReady);
        internalPermissionsLiveData = signal(isFamily, UploadController::getPermissionGranted);
    }

    private static MutableLiveData<Boolean> signal(final boolean isFamily, final Function<UploadController, BehaviorSubject<Boolean>> target) {
        return new MutableLiveData<Boolean>() {
            @Override
            public void postValue(Boolean value) {
                super.postValue(value);
                if (!isFamily) target.apply(PhotoManager.INSTANCE.getUploadController()).onNext(value);
            }
        };
    }

    public MutableLiveData<Boolean> getInternalTimelineRemoteSyncLiveData() {
        return internalTimelineRemoteSyncLiveData;
    }

    public MutableLiveData<Boolean> getInternalTimelineLocalSyncLiveData() {
        return internalTimelineLocalSyncLiveData;
    }

    public MutableLiveData<Boolean> getInternalPermissionsLiveData() {
        return internalPermissionsLiveData;
    }
}
