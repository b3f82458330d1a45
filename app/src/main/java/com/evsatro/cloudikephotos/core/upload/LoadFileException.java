package com.evsatro.cloudikephotos.core.upload;

/** Thrown when an upload cannot read its file. */
public final class LoadFileException extends RuntimeException {
    public LoadFileException(Throwable cause) {
        super(cause);
    }
}
