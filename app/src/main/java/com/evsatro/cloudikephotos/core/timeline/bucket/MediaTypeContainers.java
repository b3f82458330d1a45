/*
 * Holds the fixed list of media collections, photos first and videos second, each bound to the
 * matching MediaStore external-content Uri.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import android.provider.MediaStore;

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MediaTypeContainers {

    /**
     * Built once in the static initializer; callers iterating it see photos before videos.
     */
    private static final List<MediaCollection> containers;

    public static final List<MediaCollection> getContainers() {
        return containers;
    }

    static {
        MediaCollection[] collections = new MediaCollection[2];
        MediaCollection collection = new MediaCollection(PhotoAttrEntity.MediaType.PHOTO, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        collections[0] = collection;
        collection = new MediaCollection(PhotoAttrEntity.MediaType.VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        collections[1] = collection;

        containers = CollectionsKt.listOf(collections);
    }
}
