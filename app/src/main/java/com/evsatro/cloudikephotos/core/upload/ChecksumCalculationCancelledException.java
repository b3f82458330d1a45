package com.evsatro.cloudikephotos.core.upload;

/** Thrown when a checksum calculation stops because the worker was asked to stop. */
public final class ChecksumCalculationCancelledException extends Exception {
    public ChecksumCalculationCancelledException() {
        super();
    }
}
