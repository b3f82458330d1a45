package com.evsatro.cloudikephotos.core.download;


/** Thrown when a downloaded photo cannot be written to its folder. */
public final class SaveFileException extends Exception {
    public SaveFileException(String message) {
        super(message);
    }
}
