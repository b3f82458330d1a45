/*
 * Callable that a background worker runs first when video upload and photos-first are both
 * enabled. It asks UploadDaoHelper for the next PHOTO upload within the remaining storage. The
 * worker tries a VideoQuery only if this one yields nothing uploadable.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;

final class PhotoQuery implements Callable<UploadCompAndStatus> {
    final long remainingStorage;
    final PhUploadDao uploadDao;

    PhotoQuery(long remainingStorage, PhUploadDao uploadDao) {
        this.remainingStorage = remainingStorage;
        this.uploadDao = uploadDao;
    }

    public final UploadCompAndStatus query() {
        // The media type is passed by its enum name, as a one-element list.
        return UploadDaoHelper.INSTANCE.findNextUploadForMediaTypes(
                CollectionsKt.listOf(PhotoAttrEntity.MediaType.PHOTO.name()), this.remainingStorage, this.uploadDao);
    }

    @Override
    public UploadCompAndStatus call() {
        return this.query();
    }
}
