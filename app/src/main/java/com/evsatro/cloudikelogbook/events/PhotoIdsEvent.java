/*
 * Logbook event carrying a message, a string of ids and the last photo id, plus the base id and
 * timestamp. The ids arrive as one String rather than a list, so any splitting is up to the caller
 * of getIds.
 */
package com.evsatro.cloudikelogbook.events;

public final class PhotoIdsEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final java.lang.String message;
    private final java.lang.String ids;
    private final java.lang.String lastPhotoId;
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getMessage() {
        return message;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getIds() {
        return ids;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getLastPhotoId() {
        return lastPhotoId;
    }
    
    public PhotoIdsEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, @org.jetbrains.annotations.NotNull()
    java.lang.String message, @org.jetbrains.annotations.NotNull()
    java.lang.String ids, @org.jetbrains.annotations.NotNull()
    java.lang.String lastPhotoId) {
        // Event id and timestamp belong to LogbookEvent; only the three strings are stored here.
        super(id, timestamp);
        this.message = message;
        this.ids = ids;
        this.lastPhotoId = lastPhotoId;
    }
}
