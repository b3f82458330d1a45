/*
 * Abstract base for album operations, each of which exposes a Disposable for its work and can be
 * built only through the public constructor that takes a marker.
 */
package com.evsatro.cloudikephotos.core.albums;

import io.reactivex.disposables.Disposable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class OperationBase {

    public abstract Disposable getDisposable();

    private OperationBase() {
    }

    public OperationBase(DefaultConstructorMarker marker) {
        this();
    }

}
