package com.evsatro.cloudikephotos.core.albums;


/** Thrown when an album is neither stored locally nor known to the server. */
public final class AlbumNotFoundException extends RuntimeException {
    public AlbumNotFoundException(String albumId) {
        super("Album not found: " + albumId);
    }
}
