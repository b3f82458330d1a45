package com.evsatro.cloudikephotos.core.upload;

/** Thrown inside an upload when it was cancelled or paused. */
public final class UploadCancelledException extends RuntimeException {
    public UploadCancelledException() {
        super();
    }
}
