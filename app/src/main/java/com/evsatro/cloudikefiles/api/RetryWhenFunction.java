/*
 * Builds the stream that retryWhen watches. Each error from the source is zipped with a running
 * index, and RetryDelayFunction maps each pair to either a delay or a final error.
 */
package com.evsatro.cloudikefiles.api;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import kotlin.jvm.internal.Intrinsics;

import org.reactivestreams.Publisher;

final class RetryWhenFunction implements Function {
    public static final RetryWhenFunction INSTANCE = new RetryWhenFunction();

    public final Publisher<?> buildRetryFlowable(
            Flowable<Throwable> attempts) {
        Intrinsics.checkNotNullParameter(attempts, "attempts");
        // One index more than the number of delays, so the error after the last retry still gets
        // an index and is rethrown.
        Flowable indexes = Flowable.range(0, RestHelper.getRetriesLimit() + 1);
        Intrinsics.checkNotNullExpressionValue(indexes, "Flowable.range(0, RETRIES_LIMIT + 1)");
        Object retryZipped = attempts.zipWith((Publisher) indexes, new RetryZipper());
        Intrinsics.checkNotNullExpressionValue(retryZipped, "zipWith(other, BiFunctio\u2026-> zipper.invoke(t, u) })");
        return (Publisher) ((Flowable) retryZipped)
                .flatMap((Function) RetryDelayFunction.INSTANCE);
    }

    @Override
    public Object apply(Object attempts) {
        return buildRetryFlowable((Flowable) attempts);
    }
}
