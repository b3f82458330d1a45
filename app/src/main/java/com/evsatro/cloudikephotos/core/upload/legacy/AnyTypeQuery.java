/*
 * Wraps one lookup of the next queued upload, with no media-type filter, as a Callable. The worker
 * can then run it inside a database transaction. UploadDaoHelper.findNextUpload does the lookup
 * and uses the remaining storage.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.combined.UploadCompAndStatus;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

import java.util.concurrent.Callable;

final class AnyTypeQuery implements Callable<UploadCompAndStatus> {
    final PhUploadDao uploadDao;
    final long remainingStorage;

    AnyTypeQuery(PhUploadDao uploadDao, long remainingStorage) {
        this.uploadDao = uploadDao;
        this.remainingStorage = remainingStorage;
    }

    public final UploadCompAndStatus query() {
        return UploadDaoHelper.INSTANCE.findNextUpload(this.uploadDao, this.remainingStorage);
    }

    @Override
    public UploadCompAndStatus call() {
        return this.query();
    }
}
