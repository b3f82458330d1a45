package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.cloudikefiles.api.model.TaskStatus;

import io.reactivex.functions.Predicate;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Passes only task statuses that are finished (done or error).
 */
final class NonTerminalStatusFilter<T> implements Predicate<TaskStatus> {
    public static final NonTerminalStatusFilter INSTANCE = new NonTerminalStatusFilter();

    NonTerminalStatusFilter() {
    }

    @Override
    public final boolean test(TaskStatus taskStatus) {
        Intrinsics.checkParameterIsNotNull(taskStatus, "it");
        // True when the state equals DONE's or ERROR's value. A null state therefore counts as
        // not finished.
        return CollectionsKt.listOf(new String[]{TaskStatus.State.DONE.getValue(), TaskStatus.State.ERROR.getValue()}).contains(taskStatus.getState());
    }
}
