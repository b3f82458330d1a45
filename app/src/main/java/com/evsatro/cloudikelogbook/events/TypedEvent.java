/*
 * Logbook event tagged with a free-form type string. Its constructor takes the type before the
 * timestamp, unlike the other event classes, so argument order matters when building one.
 */
package com.evsatro.cloudikelogbook.events;

public final class TypedEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final java.lang.String type;
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getType() {
        return type;
    }
    
    public TypedEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, @org.jetbrains.annotations.NotNull()
    java.lang.String type, long timestamp) {
        super(id, timestamp);
        this.type = type;
    }
}
