/*
 * Turns each pair of error and attempt index into a publisher that decides whether the failed
 * request runs again. A timer that fires after the scheduled delay triggers a resubscription. An
 * error publisher ends the retries and passes the failure downstream.
 */
package com.evsatro.cloudikefiles.api;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.reactivestreams.Publisher;

import retrofit2.HttpException;

import com.evsatro.logging.Logger2;

final class RetryDelayFunction implements Function {
        public static final RetryDelayFunction INSTANCE = new RetryDelayFunction();

        public final Publisher<? extends Long> delayFor(
            Pair<? extends Throwable, Integer> it) {
                Intrinsics.checkNotNullParameter(it, "<name for destructuring parameter 0>");
                Throwable t = (Throwable) it.component1();
                Integer index = (Integer) it.component2();
                Object delayFlowable;
                // Indexes run from 0 to 4; index 4 marks the fifth failure, which has no delay
                // left, so the error is passed on.
                if (index >= RestHelper.getRetriesLimit()) {
                    delayFlowable = Flowable.error((Throwable) t);
                } else {
                    if (t instanceof HttpException) {
                    // 401 and 404 responses are never retried, even on the first failure.
                    if (CollectionsKt.listOf(new Integer[]{401, 404}).contains(((HttpException) t).code())) {
                        delayFlowable = Flowable.error((Throwable) t);
                        return (Publisher) delayFlowable;
                    }
                }

                // For example, the third failure has index 2 and waits 7 seconds before
                // resubscribing.
                long delay = (Long) RestHelper.getRetryDelays().get(index);
                Logger2.getLogger().d("RestHelper", "Delay retry by " + delay + " second(s)");
                delayFlowable = Flowable.timer(delay, TimeUnit.SECONDS);
                }

                return (Publisher) delayFlowable;
        }

        @Override
        public Object apply(Object it) {
                return delayFor((Pair) it);
        }
}
