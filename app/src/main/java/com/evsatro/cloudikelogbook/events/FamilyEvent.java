/*
 * Logbook event that adds a single family id to the base id and timestamp, fixed when the event is
 * built.
 */
package com.evsatro.cloudikelogbook.events;

public final class FamilyEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final java.lang.String familyId;
    
    public FamilyEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, @org.jetbrains.annotations.NotNull()
    java.lang.String familyId) {
        super(id, timestamp);
        this.familyId = familyId;
    }
}
