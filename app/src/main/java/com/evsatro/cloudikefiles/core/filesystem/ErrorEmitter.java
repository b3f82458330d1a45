/*
 * A Kotlin one-argument function that forwards a Throwable to a SingleEmitter's onError;
 * FileTaskResultSource uses it as the error callback of its polling chain.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import io.reactivex.SingleEmitter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ErrorEmitter extends Lambda implements Function1 {
    @Override
    public Object invoke(Object o) {
        // The argument must be a Throwable; any other type raises ClassCastException.
        this.emitError((Throwable) o);
        return Unit.INSTANCE;
    }

    public final void emitError(Throwable it) {
        this.emitter.onError(it);

    }

    final SingleEmitter emitter;

    ErrorEmitter(SingleEmitter emitter) {
        super(1);
        this.emitter = emitter;
    }
}
