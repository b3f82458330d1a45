/*
 * Adds up the bytes an upload request reports and logs the running fraction of totalBytes under
 * the caller's tag. The starting count comes from the constructor, so an upload resumed at 1,000
 * of 4,000 bytes logs 0.5 after 1,000 more.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikecontacts.core.uploader.UpdateRequest;

public final class UploadProgressListener implements UpdateRequest.ProgressListener {

    private final long totalBytes;
    private final String tag;
    private long uploadedBytes;


    @Override
    public void onProgress(int sizeSent) {
        this.uploadedBytes += sizeSent;
        // Float division does not throw: a totalBytes of 0 logs Infinity, or NaN when nothing has
        // been sent.
        float progress = (float) this.uploadedBytes / (float) totalBytes;

        Logger2.getLogger().info(tag, "Upload progress: " + progress);
    }

    public UploadProgressListener(long uploadedBytes, long totalBytes, String TAG) {
        this.totalBytes = totalBytes;
        this.tag = TAG;
        this.uploadedBytes = uploadedBytes;
    }
}
