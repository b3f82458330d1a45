package com.evsatro.cloudikephotos.core.upload;

/** Thrown when a file changed between its scan and its upload. */
public final class FileModifiedException extends RuntimeException {
    public FileModifiedException(String message) {
        super(message);
    }
}
