/*
 * Callable that a background worker runs in a transaction when video upload is on and photos-first
 * is off. It asks UploadDaoHelper for the next upload of media type PHOTO or VIDEO in a single
 * lookup, within the remaining storage, and returns the helper's result as is.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;

final class PhotoAndVideoQuery implements Callable<UploadCompAndStatus> {
    final long remainingStorage;
    final PhUploadDao uploadDao;

    PhotoAndVideoQuery(long remainingStorage, PhUploadDao uploadDao) {
        this.remainingStorage = remainingStorage;
        this.uploadDao = uploadDao;
    }

    public final UploadCompAndStatus query() {
        // Both types are passed by their enum names in one list, "PHOTO" and "VIDEO", so a single
        // query covers both kinds.
        return UploadDaoHelper.INSTANCE.findNextUploadForMediaTypes(
                CollectionsKt.listOf(new String[]{PhotoAttrEntity.MediaType.PHOTO.name(),
                        PhotoAttrEntity.MediaType.VIDEO.name()}),
                this.remainingStorage, this.uploadDao);
    }

    @Override
    public UploadCompAndStatus call() {
        return this.query();
    }
}
