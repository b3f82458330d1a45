/*
 * Wraps a CompletableSubject in a Kotlin no-argument function whose invocation completes that
 * subject and returns Unit.
 */
package com.evsatro.cloudikephotos.core.timeline;

import io.reactivex.subjects.CompletableSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Completion callback that completes the given subject. Arity 0 matches Function0.
 */
final class CompleteSubjectInvoker extends Lambda<Unit> implements Function0<Unit> {
    final CompletableSubject $subject;

    public final void complete() {
        $subject.onComplete();
    }

    @Override
    public Unit invoke() {
        complete();
        // Function0 must return a value, so Unit.INSTANCE is returned in place of a real result.
        return Unit.INSTANCE;
    }

    CompleteSubjectInvoker(CompletableSubject subject) {
        super(0);
        this.$subject = subject;
    }

}
