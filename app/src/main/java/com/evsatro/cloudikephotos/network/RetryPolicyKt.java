/*
 * Wraps RxJava Singles so that failed requests are retried a few times with growing waits.
 * withRetry and withRetryV2 both hand the source to retryWhen with the shared RetryHandler.
 * RetryHandler numbers each failure by zipping it with a counter and passes the pair to
 * RetryDelayMapper. The mapper answers either with a timer, which resubscribes to the source after
 * the wait, or with an error, which ends the Single with that failure. The delay list, limit and
 * skipped codes are fixed static lists read through the getters.
 */
package com.evsatro.cloudikephotos.network;

import com.evsatro.cloudikephotos.core.DeviceInRoamingException;
import com.evsatro.logging.Logger2;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.TuplesKt;

import retrofit2.HttpException;

public final class RetryPolicyKt {

    /**
     * Seconds to wait before each retry, indexed by attempt number. The list's size, 4, also sets
     * retryLimit, so a source is subscribed to at most five times.
     */
    private static final List<Long> retryDelays = CollectionsKt.listOf(1L, 4L, 7L, 10L);
    private static final int retryLimit = retryDelays.size();

    // HTTP codes for which the request is not retried
    private static final List<Integer> nonRetryCodes = CollectionsKt.listOf(401, 403, 404);

    public static final int getRetryLimit() {
        return retryLimit;
    }

    public static final List getRetryDelays() {
        return retryDelays;
    }

    public static final List getNonRetryCodes() {
        return nonRetryCodes;
    }

    public static final <T> Single<T> withRetry(Single<T> source) {
        return withRetryV2(source);
    }

    public static final <T> Single<T> withRetryV2(Single<T> source) {
        // retryWhen feeds each failure of the source into the attempts Flowable and resubscribes
        // whenever the returned publisher emits.
        Single<T> retry = source.retryWhen((Function) RetryHandler.INSTANCE);
        return retry;
    }

    static final class RetryHandler<T, R> implements Function {

        public static final RetryHandler INSTANCE;

        public final org.reactivestreams.Publisher<?> handleRetries(Flowable<Throwable> attempts) {
            // The range holds one value more than the limit, e.g. 0 to 4 for a limit of 4. This
            // gives the fifth failure an index too, so it reaches the limit check, which ends with
            // that failure.
            Flowable<Integer> range = Flowable.range(0, getRetryLimit() + 1);
            Flowable zipped = attempts.zipWith((org.reactivestreams.Publisher) range, new AttemptZipper());
            return (org.reactivestreams.Publisher) zipped.flatMap((Function) RetryDelayMapper.INSTANCE);
        }

        @Override
        public Object apply(Object attempts) {
            return this.handleRetries((Flowable) attempts);
        }

        static {
            // RetryHandler keeps no per-call state, so the one instance serves every Single
            // wrapped by withRetryV2.
            RetryHandler handler = new RetryHandler();
            INSTANCE = handler;
        }

        // Pairs each failure with its attempt number
        public static final class AttemptZipper<T1, T2, R> implements io.reactivex.functions.BiFunction {

            @Override
            public final Object apply(Object error, Object index) {
                // index is the attempt number and error is the failure it is paired with.
                Integer attempt = (Integer) index;
                return TuplesKt.to((Throwable) error, attempt);
            }
        }

        // Either fails the stream or delays the next attempt
        static final class RetryDelayMapper<T, R> implements Function {

            public static final RetryDelayMapper INSTANCE;

            public final org.reactivestreams.Publisher<? extends Long> mapDelay(kotlin.Pair<? extends Throwable, Integer> pair) {
                Throwable throwable = (Throwable) pair.getFirst();
                Integer index = (Integer) pair.getSecond();
                Flowable<Long> flow;
                // Checks run in this order: attempt limit, codes in nonRetryCodes, then roaming.
                // Each one ends retrying with the same throwable. With delays 1, 4, 7, 10, index 0
                // waits 1 second, index 3 waits 10, and index 4 fails.
                if (index.intValue() >= getRetryLimit()) {
                    flow = Flowable.error(throwable);
                } else if (throwable instanceof HttpException && getNonRetryCodes().contains(((HttpException) throwable).code())) {
                    flow = Flowable.error(throwable);
                } else if (throwable instanceof DeviceInRoamingException) {
                    Logger2.getLogger().info("PhRestHelper", "Break retry. Reason: received DeviceInRoamingException");
                    flow = Flowable.error(throwable);
                } else {
                    long delay = ((Number) getRetryDelays().get(index)).longValue();
                    Logger2.getLogger().debug("PhRestHelper", "Delay retry by " + delay + " second(s)");
                    // The timer emits once after the delay, and that emission is what makes
                    // retryWhen resubscribe.
                    flow = Flowable.timer(delay, TimeUnit.SECONDS);
                }
                return (org.reactivestreams.Publisher) flow;
            }

            @Override
            public Object apply(Object pair) {
                return this.mapDelay((kotlin.Pair) pair);
            }

            static {
                RetryDelayMapper mapper = new RetryDelayMapper();
                INSTANCE = mapper;
            }
        }
    }
}
