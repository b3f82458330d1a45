package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.logging.Logger2;

import io.reactivex.Notification;
import io.reactivex.functions.Consumer;

final class IntervalLogger<T> implements Consumer<Notification<Long>> {
    public final static IntervalLogger instance = new IntervalLogger();

    @Override
    public void accept(Notification<Long> t) {
        logInterval(t);
    }

    /**
     * Logs each interval notification; completion and error notifications carry no value, so they
     * log as null.
     */
    public final void logInterval(Notification<Long> it) {
        Logger2.getLogger().debug("TaskStatusOnSubs", "interval: " + it.getValue());
    }

}
