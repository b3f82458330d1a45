/*
 * Clears the timeline rows and then the item rows of one database; clearTimeline runs it inside a
 * single transaction so both resets apply together.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.PhotoDatabase;

final class ClearTimelineRunnable implements Runnable {
    final PhotoDatabase val$database;

    @Override
    public final void run() {
        val$database.timelineDao().resetTimeline();
        val$database.itemDao().resetItems();
    }

    ClearTimelineRunnable(PhotoDatabase database) {
        super();
        this.val$database = database;
    }
}
