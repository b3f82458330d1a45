/*
 * Logbook event that records which kind of schedule applied, chosen from the nested enum of four
 * values: manual, daily, weekly or monthly.
 */
package com.evsatro.cloudikelogbook.events;

public final class ScheduleEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    private final com.evsatro.cloudikelogbook.events.ScheduleEvent.ScheduleType scheduleType;
    
    @org.jetbrains.annotations.NotNull()
    public final com.evsatro.cloudikelogbook.events.ScheduleEvent.ScheduleType getScheduleType() {
        return scheduleType;
    }
    
    public ScheduleEvent(@org.jetbrains.annotations.NotNull()
    java.lang.String id, long timestamp, @org.jetbrains.annotations.NotNull()
    com.evsatro.cloudikelogbook.events.ScheduleEvent.ScheduleType scheduleType) {
        super(id, timestamp);
        this.scheduleType = scheduleType;
    }
    
    /**
     * The constant order fixes ordinal(), so inserting a value in the middle shifts the ordinals
     * of the values after it.
     */
    public static enum ScheduleType {
        MANUAL,
        DAILY,
        WEEKLY,
        MONTHLY;
        
        ScheduleType() {
        }
    }
}
