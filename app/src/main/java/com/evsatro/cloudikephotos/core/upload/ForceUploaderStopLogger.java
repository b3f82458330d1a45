/*
 * Logs that the forced-upload pool has stopped; stopForceUploader attaches INSTANCE to the
 * Completable that waits for that pool to terminate.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.logging.Logger2;

import io.reactivex.functions.Action;

/**
 * Stateless, so one instance serves every stopForceUploader call.
 */
final class ForceUploaderStopLogger implements Action {
    public static final ForceUploaderStopLogger INSTANCE = new ForceUploaderStopLogger();

    ForceUploaderStopLogger() {
    }

    @Override
    public final void run() {
        // This is attached with doOnComplete, so a wait that ends in an error logs nothing.
        Logger2.getLogger().debug("PhUploadMgr", "Force Uploader executor stopped");
    }

}
