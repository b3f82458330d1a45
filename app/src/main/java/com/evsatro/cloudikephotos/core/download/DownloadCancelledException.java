package com.evsatro.cloudikephotos.core.download;


/** Thrown inside a download when the caller has cancelled it. */
public final class DownloadCancelledException extends Exception {
    public DownloadCancelledException() {
        super();
    }
}
