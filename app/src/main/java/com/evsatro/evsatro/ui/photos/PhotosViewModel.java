package com.evsatro.evsatro.ui.photos;

import androidx.lifecycle.af;
import androidx.lifecycle.q;
import androidx.lifecycle.y;

import com.evsatro.evsatro.ui.utils.SingleLiveData;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import java.util.List;

import kotlin.e.b.k;

public final class PhotosViewModel extends af {
    private final SingleLiveData<List<PhotoItem>> photoItems = new SingleLiveData<>();

    public final void setPhotos(List<PhotoItem> photos) {
        k.d(photos, "photos");
        photoItems.a(photos);
    }

    public final void attachLifecycle(q lifecycleOwner) {
        k.d(lifecycleOwner, "lifecycleOwner");
        photoItems.a(lifecycleOwner);
        // The value is cleared after the owner call, so a newly attached owner does not start from
        // photos set earlier.
        photoItems.clearValue();
    }

    /**
     * The observer is bound to lifecycleOwner and receives the lists passed to setPhotos.
     */
    public final void observePhotos(q lifecycleOwner, y<List<PhotoItem>> observer) {
        k.d(lifecycleOwner, "lifecycleOwner");
        k.d(observer, "observer");
        photoItems.a(lifecycleOwner, observer);
    }
}
