package com.evsatro.cloudikephotos.core.timeline;

import io.reactivex.disposables.Disposable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

/**
 * Base of timeline operations. Each operation exposes the Disposable handle of its running work.
 */
public abstract class Operation {
    @NotNull
    public abstract Disposable getDisposable();

    public abstract String getOperationId();

    private Operation() {
    }

    public Operation(DefaultConstructorMarker $constructor_marker) {
        this();
    }
}
