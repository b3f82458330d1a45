package com.evsatro.cloudikephotos.core.upload;

/** Thrown when a forced upload cannot go on. */
public final class UploadError extends RuntimeException {
    public UploadError(String message) {
        super(message);
    }
}
