/*
 * Shared base for serializable file operations, carrying a mutable done flag and an optional error
 * that callers set as the operation finishes; each subclass adds its own path fields.
 */
package com.evsatro.cloudikefiles.core.dto;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Operation implements Serializable {
    private boolean done;
    private Throwable error;

    private Operation() { }

    /**
     * Subclasses call this with null.
     */
    public Operation(DefaultConstructorMarker marker) {
        this();
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final void setError(Throwable th) {
        this.error = th;
    }

    public final Throwable getError() {
        return this.error;
    }
}
