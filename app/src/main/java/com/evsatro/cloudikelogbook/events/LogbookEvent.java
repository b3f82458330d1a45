/*
 * Base class for each event type here: it holds the event id and timestamp, both set once by
 * subclass constructors through super.
 */
package com.evsatro.cloudikelogbook.events;

public class LogbookEvent {
    private final java.lang.String eventId;
    private final long timestamp;
    
    public LogbookEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp) {
        super();
        this.eventId = id;
        this.timestamp = timestamp;
    }
    
    public final long getTimestamp() {
        return timestamp;
    }
}
