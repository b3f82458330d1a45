package com.evsatro.cloudikefiles.core.exception;

import com.evsatro.cloudikefiles.core.dto.FileItem;

/**
 * The download of an item was cancelled; the reason is the item as it stood then.
 */
public class DownloadCancelled extends Exception {
    private final FileItem reason;

    public DownloadCancelled(FileItem reason) {
        super("Download cancelled: " + reason.getPath());
        this.reason = reason;
    }

    public final FileItem getReason() {
        return this.reason;
    }
}
