/*
 * Logbook event carrying a text message for an album, with the album id and album instance UUID
 * stored beside it; the values are set once in the constructor and never change.
 */
package com.evsatro.cloudikelogbook.events;

public final class AlbumMessageEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final java.lang.String albumId;
    private final java.lang.String albumsInstanceUuid;
    private final java.lang.String message;
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getMessage() {
        return message;
    }
    
    public AlbumMessageEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, @org.jetbrains.annotations.NotNull()
    java.lang.String albumId, @org.jetbrains.annotations.NotNull()
    java.lang.String albumsInstanceUuid, @org.jetbrains.annotations.NotNull()
    java.lang.String message) {
        // The event id and timestamp go to LogbookEvent, which owns them; this class adds only the
        // album fields and the message.
        super(id, timestamp);
        this.albumId = albumId;
        this.albumsInstanceUuid = albumsInstanceUuid;
        this.message = message;
    }
}
