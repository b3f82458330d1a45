/*
 * Logs that the automatic-upload pool has stopped; stopUploader attaches INSTANCE to the
 * Completable that waits for that pool to terminate.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.logging.Logger2;

import io.reactivex.functions.Action;

/**
 * Stateless, so one instance serves every stopUploader call.
 */
final class UploaderStopLogger implements Action {
    public static final UploaderStopLogger INSTANCE = new UploaderStopLogger();

    UploaderStopLogger() {
    }

    @Override
    public final void run() {
        // This is skipped when the wait ends in an error, since only completion triggers it.
        Logger2.getLogger().debug("PhUploadMgr", "Uploader executor stopped");
    }

}
