/*
 * Runnable that the worker runs in a database transaction when a local file is empty, has no
 * modification time, is missing or cannot be read. It hands the file record to
 * UploadDaoHelper.handleLocalFileRemoved.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

final class FileUnavailableTask implements Runnable {
    final LocalFileEntity localFile;
    final PhUploadDao uploadDao;

    FileUnavailableTask(LocalFileEntity localFile, PhUploadDao uploadDao) {
        this.localFile = localFile;
        this.uploadDao = uploadDao;
    }

    @Override
    public final void run() {
        UploadDaoHelper.INSTANCE.handleLocalFileRemoved(this.localFile, this.uploadDao);
    }
}
