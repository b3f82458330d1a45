/*
 * Adapts a CompletableSubject to a no-argument Kotlin function: used as an onComplete callback, it
 * completes that subject and returns Unit to its caller.
 */
package com.evsatro.cloudikephotos.core.timeline;

import io.reactivex.subjects.CompletableSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OnCompleteAction extends Lambda implements Function0 {
    final CompletableSubject subject;

    public Object invoke() {
        this.complete();
        return Unit.INSTANCE;
    }

    public final void complete() {
        this.subject.onComplete();
    }

    OnCompleteAction(CompletableSubject subject) {
        super(0);
        this.subject = subject;
    }
}
