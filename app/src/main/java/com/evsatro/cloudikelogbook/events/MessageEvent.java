/*
 * Logbook event that carries one non-null text message on top of the base id and timestamp,
 * readable through getMessage.
 */
package com.evsatro.cloudikelogbook.events;

public final class MessageEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final java.lang.String message;
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getMessage() {
        return message;
    }
    
    public MessageEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, @org.jetbrains.annotations.NotNull()
    java.lang.String message) {
        super(id, timestamp);
        this.message = message;
    }
}
