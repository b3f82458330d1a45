/*
 * Callable that a background worker runs second when video upload and photos-first are both
 * enabled, after the photo query found nothing uploadable. It asks UploadDaoHelper for the next
 * upload of media type VIDEO within the remaining storage.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;

final class VideoQuery implements Callable<UploadCompAndStatus> {
    final long remainingStorage;
    final PhUploadDao uploadDao;

    public final UploadCompAndStatus query() {
        // The media type is passed by its enum name, as a one-element list.
        return UploadDaoHelper.INSTANCE.findNextUploadForMediaTypes(
                CollectionsKt.listOf(PhotoAttrEntity.MediaType.VIDEO.name()), this.remainingStorage, this.uploadDao);
    }

    VideoQuery(long remainingStorage, PhUploadDao uploadDao) {
        this.remainingStorage = remainingStorage;
        this.uploadDao = uploadDao;
    }

    @Override
    public UploadCompAndStatus call() {
        return this.query();
    }
}
