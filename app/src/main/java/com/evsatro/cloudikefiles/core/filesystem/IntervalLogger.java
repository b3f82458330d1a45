/*
 * Logs every notification from TaskResultSource's one-second polling timer. Its value is the tick
 * count for onNext and null for error or completion. accept writes to Android's Log under one tag,
 * and logInterval writes through Logger2 under another.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import android.util.Log;

import com.evsatro.logging.Logger2;

import io.reactivex.Notification;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

final class IntervalLogger<T> implements Consumer<Notification<Long>> {
    public static final IntervalLogger INSTANCE = new IntervalLogger();
    public final static IntervalLogger instance = INSTANCE;

    IntervalLogger() {
    }

    @Override
    public final void accept(Notification<Long> notification) {
        Intrinsics.checkExpressionValueIsNotNull(notification, "it");
        Log.d("TaskStatusMultiOnSubs", "interval: " + notification.getValue());
    }

    public final void logInterval(Notification<Long> it) {
        Logger2.getLogger().debug("TaskStatusOnSubs", "interval: " + it.getValue());
    }
}
