/*
 * Adapts a CompletableSubject to a one-argument Kotlin function: used as an onError callback, it
 * fails that subject with the given Throwable and returns Unit.
 */
package com.evsatro.cloudikephotos.core.timeline;

import io.reactivex.subjects.CompletableSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OnErrorAction extends Lambda implements Function1 {
    final CompletableSubject subject;

    public Object invoke(Object o) {
        // The argument is cast to Throwable, so passing any other type throws ClassCastException.
        this.fail((Throwable) o);
        return Unit.INSTANCE;
    }

    public final void fail(Throwable it) {
        this.subject.onError(it);
    }

    OnErrorAction(CompletableSubject subject) {
        super(1);
        this.subject = subject;
    }
}
