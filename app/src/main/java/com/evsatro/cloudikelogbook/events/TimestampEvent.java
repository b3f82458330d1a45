/*
 * Logbook event that uses its timestamp as its id too, so timestamp 1000 yields id "1000".
 */
package com.evsatro.cloudikelogbook.events;

public final class TimestampEvent extends com.evsatro.cloudikelogbook.events.LogbookEvent {
    
    public TimestampEvent(long timestamp) {
        super(java.lang.String.valueOf(timestamp), timestamp);
    }
}
