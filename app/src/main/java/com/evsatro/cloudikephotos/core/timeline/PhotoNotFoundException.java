package com.evsatro.cloudikephotos.core.timeline;

/** Thrown when a photo id is not in the timeline. */
public final class PhotoNotFoundException extends RuntimeException {
    public PhotoNotFoundException(String photoId) {
        super("Photo not found: " + photoId);
    }
}
