/*
 * Passes a TaskStatus only when its state equals the DONE or ERROR value.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.cloudikefiles.api.model.TaskStatus;

import io.reactivex.functions.Predicate;

final class UnfinishedStatusFilter<T> implements Predicate<TaskStatus> {
    /**
     * Holds no state, so one shared instance can serve every caller.
     */
    public final static UnfinishedStatusFilter instance = new UnfinishedStatusFilter();

    @Override
    public final boolean test(TaskStatus it) {
        // Any other state, including null, yields false.
        return kotlin.collections.CollectionsKt.listOf(new String[]{TaskStatus.State.DONE.getValue(),
                TaskStatus.State.ERROR.getValue()}).contains(it.getState());
    }
}
