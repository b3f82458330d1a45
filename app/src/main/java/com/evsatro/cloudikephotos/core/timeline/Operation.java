package com.evsatro.cloudikephotos.core.timeline;

import io.reactivex.b.c_2;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

/**
 * Base of timeline operations. Each operation exposes the c_2 handle of its running work.
 */
public abstract class Operation {
    @NotNull
    public abstract c_2 getDisposable();

    private Operation() {
    }

    public Operation(DefaultConstructorMarker $constructor_marker) {
        this();
    }
}
