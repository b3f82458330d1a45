/*
 * Callable that a background worker runs in a transaction when video upload is disabled. It asks
 * UploadDaoHelper for the next upload of media type PHOTO within the remaining storage and returns
 * the helper's result as is.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;

final class PhotoOnlyQuery implements Callable<UploadCompAndStatus> {
    final long remainingStorage;
    final PhUploadDao uploadDao;

    public final UploadCompAndStatus query() {
        // The media type is passed by its enum name, as a one-element list.
        return UploadDaoHelper.INSTANCE.findNextUploadForMediaTypes(
                CollectionsKt.listOf(PhotoAttrEntity.MediaType.PHOTO.name()), this.remainingStorage, this.uploadDao);
    }

    PhotoOnlyQuery(long remainingStorage, PhUploadDao uploadDao) {
        this.remainingStorage = remainingStorage;
        this.uploadDao = uploadDao;
    }

    @Override
    public UploadCompAndStatus call() {
        return this.query();
    }
}
