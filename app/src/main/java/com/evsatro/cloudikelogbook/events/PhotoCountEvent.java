/*
 * Logbook event recording a file count and an album count, together with a last photo id and an
 * album instance UUID; the base class keeps the event id and timestamp. Every field is final and
 * read through a getter, so an event is a fixed snapshot of those values.
 */
package com.evsatro.cloudikelogbook.events;

public final class PhotoCountEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    /**
     * Counts are plain ints with no range check, so negative values pass through unchanged.
     */
    private final int fileCount;
    private final int albumCount;
    private final java.lang.String lastPhotoId;
    private final java.lang.String albumsInstanceUuid;
    
    public final int getFileCount() {
        return fileCount;
    }
    
    public final int getAlbumCount() {
        return albumCount;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getLastPhotoId() {
        return lastPhotoId;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getAlbumsInstanceUuid() {
        return albumsInstanceUuid;
    }
    
    public PhotoCountEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, int fileCount, int albumCount, @org.jetbrains.annotations.NotNull()
    java.lang.String lastPhotoId, @org.jetbrains.annotations.NotNull()
    java.lang.String albumsInstanceUuid) {
        super(id, timestamp);
        this.fileCount = fileCount;
        this.albumCount = albumCount;
        this.lastPhotoId = lastPhotoId;
        this.albumsInstanceUuid = albumsInstanceUuid;
    }
}
