/*
 * Runnable that the worker runs in a database transaction when a freshly computed SHA-1 differs
 * from the attribute's stored checksum. It passes the file record, the new checksum and the file's
 * length to UploadDaoHelper.reassignChecksum.
 */
package com.evsatro.cloudikephotos.core.upload.legacy;

import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.upload.UploadDaoHelper;

import java.io.File;

import kotlin.jvm.internal.Ref;

final class ChecksumUpdateTask implements Runnable {
    final LocalFileEntity localFile;
    final Ref.ObjectRef<String> checksum;
    final File file;
    final PhUploadDao uploadDao;

    ChecksumUpdateTask(LocalFileEntity localFile, Ref.ObjectRef<String> checksum, File file, PhUploadDao uploadDao) {
        this.localFile = localFile;
        this.checksum = checksum;
        this.file = file;
        this.uploadDao = uploadDao;
    }

    @Override
    public final void run() {
        // The checksum is read from the shared reference, and the length from disk, when the task
        // runs rather than when it is built.
        UploadDaoHelper.INSTANCE.reassignChecksum(this.localFile, this.checksum.element, this.file.length(),
                this.uploadDao);
    }
}
