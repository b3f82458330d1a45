/*
 * Runnable that the worker runs in a database transaction when reading a local file for its
 * checksum throws an IOException. It hands the file record and the DAO to
 * UploadDaoHelper.handleLocalFileRemoved.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

final class ChecksumFailedTask implements Runnable {
    final LocalFileEntity localFile;
    final PhUploadDao uploadDao;

    ChecksumFailedTask(LocalFileEntity localFile, PhUploadDao uploadDao) {
        this.localFile = localFile;
        this.uploadDao = uploadDao;
    }

    @Override
    public final void run() {
        UploadDaoHelper.INSTANCE.handleLocalFileRemoved(this.localFile, this.uploadDao);
    }
}
