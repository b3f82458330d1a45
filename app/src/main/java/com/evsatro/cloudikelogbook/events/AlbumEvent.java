/*
 * Logbook event tied to one album. Alongside the id and timestamp kept by LogbookEvent, it stores
 * the album id, the album instance UUID and an optional extra string, all set at construction and
 * read through getters.
 */
package com.evsatro.cloudikelogbook.events;

public final class AlbumEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final java.lang.String albumId;
    private final java.lang.String albumsInstanceUuid;
    private final java.lang.String extra;
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getAlbumId() {
        return albumId;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getAlbumsInstanceUuid() {
        return albumsInstanceUuid;
    }
    
    /**
     * Only this field is annotated nullable, so callers must handle a missing extra; the album id
     * and UUID are declared non-null.
     */
    @org.jetbrains.annotations.Nullable()
    public final java.lang.String getExtra() {
        return extra;
    }
    
    public AlbumEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, @org.jetbrains.annotations.NotNull()
    java.lang.String albumId, @org.jetbrains.annotations.NotNull()
    java.lang.String albumsInstanceUuid, @org.jetbrains.annotations.Nullable()
    java.lang.String extra) {
        super(id, timestamp);
        this.albumId = albumId;
        this.albumsInstanceUuid = albumsInstanceUuid;
        this.extra = extra;
    }
}
