/*
 * Passes a photo list from setPhotos to observers registered through observePhotos, using a
 * SingleLiveData. attachLifecycle removes the given owner's observers and calls clearValue before
 * new observers are attached.
 */
package com.evsatro.evsatro.ui.photos;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.evsatro.evsatro.ui.utils.SingleLiveData;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PhotosViewModel extends ViewModel {
    private final SingleLiveData<List<PhotoItem>> photoItems = new SingleLiveData<>();

    public final void setPhotos(List<PhotoItem> photos) {
        Intrinsics.checkNotNullParameter(photos, "photos");
        // postValue can be called from any thread. Observers receive the list on the main thread,
        // and several quick posts may deliver only the last list.
        photoItems.postValue(photos);
    }

    public final void attachLifecycle(LifecycleOwner lifecycleOwner) {
        Intrinsics.checkNotNullParameter(lifecycleOwner, "lifecycleOwner");
        photoItems.removeObservers(lifecycleOwner);
        photoItems.clearValue();
    }

    public final void observePhotos(LifecycleOwner lifecycleOwner, Observer<List<PhotoItem>> observer) {
        Intrinsics.checkNotNullParameter(lifecycleOwner, "lifecycleOwner");
        Intrinsics.checkNotNullParameter(observer, "observer");
        photoItems.observe(lifecycleOwner, observer);
    }
}
