package com.evsatro.cloudikefiles.core.exception;

/**
 * The device has less free space than the files to fetch need.
 */
public class NotEnoughSpaceException extends Exception {
    private final long needed;
    private final long available;

    public NotEnoughSpaceException(String message, long needed, long available) {
        super(message);
        this.needed = needed;
        this.available = available;
    }

    public final long getNeeded() {
        return this.needed;
    }

    public final long getAvailable() {
        return this.available;
    }
}
