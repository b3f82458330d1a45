/*
 * Logbook event recording an integer count and a long duration alongside the base id and
 * timestamp; both are set once and read through getters.
 */
package com.evsatro.cloudikelogbook.events;

public final class DurationEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final int count;
    private final long duration;
    
    public final int getCount() {
        return count;
    }
    
    public final long getDuration() {
        return duration;
    }
    
    public DurationEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, int count, long duration) {
        super(id, timestamp);
        this.count = count;
        this.duration = duration;
    }
}
