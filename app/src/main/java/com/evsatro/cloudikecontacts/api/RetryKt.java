/*
 * Adds a bounded retry policy to a Single. retryWhen passes each failure to a shared handler,
 * which either waits a fixed delay and resubscribes or ends the chain with that error. The delays
 * are 1, 4, 7 and 10 seconds. HTTP 401, 403 and 404 responses and roaming failures stop the
 * retries at once.
 */
package com.evsatro.cloudikecontacts.api;

import com.evsatro.cloudikecontacts.core.DeviceInRoamingException;
import com.evsatro.logging.Logger2;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

import org.reactivestreams.Publisher;

import retrofit2.HttpException;

public final class RetryKt {

    private static final List<Long> retryDelays = CollectionsKt.listOf(new Long[]{Long.valueOf(1), Long.valueOf(4), Long.valueOf(7), Long.valueOf(10)});
    /**
     * Four delays allow four retries, so there are at most five attempts and up to 22 seconds of
     * waiting in total.
     */
    private static final int RETRIES_LIMIT = retryDelays.size();
    private static final List<Integer> nonRetryCodes = CollectionsKt.listOf(new Integer[]{401, 403, 404});

    public static final int getRetriesLimit() {
        return RETRIES_LIMIT;
    }

    public static final List getNonRetryCodes() {
        return nonRetryCodes;
    }

    public static final List getRetryDelays() {
        return retryDelays;
    }

    public static final <T> Single<T> withRetry(Single<T> $receiver) {
        return withRetryV2($receiver);
    }

    public static final <T> Single<T> withRetryV2(Single<T> $receiver) {
        // The handler holds no state, so one instance serves every caller. retryWhen calls it once
        // for each subscription.
        Single<T> retrying = $receiver.retryWhen(RetryHandler.instance);
        return retrying;
    }

    static final class RetryHandler implements Function<Flowable<Throwable>, Publisher<?>> {

        public static final RetryHandler instance = new RetryHandler();

        RetryHandler() {
        }

        // Pairs each failure with its attempt index; stops on final errors, otherwise waits the configured delay
        public final Publisher<?> retryFlow(Flowable<Throwable> attempts) {
            // The range yields five indices, 0 to 4, for four delays. The extra index lets the
            // fifth failure reach the limit check and end as an error.
            Flowable<Integer> range = Flowable.range(0, getRetriesLimit() + 1);
            // The nth failure is paired with index n-1. For example, the third failure gets 2,
            // which selects the 7-second delay.
            Flowable<Pair<Throwable, Integer>> zipped = attempts.zipWith(range, (error, attempt) -> {
                Integer attemptIndex = attempt;
                return TuplesKt.to(error, attemptIndex);
            });
            return zipped.flatMap((Pair<Throwable, Integer> pair) -> {
                Throwable error = pair.component1();
                Integer attemptIndex = pair.component2();
                Flowable<Long> retry;
                // Example: the fifth failure gets index 4, which equals the limit, so its error
                // goes downstream instead of starting another retry.
                if (attemptIndex.intValue() >= getRetriesLimit()) {
                    retry = Flowable.error(error);
                } else if (error instanceof HttpException && getNonRetryCodes().contains(Integer.valueOf(((HttpException) error).code()))) {
                    retry = Flowable.error(error);
                } else if (error instanceof DeviceInRoamingException) {
                    Logger2.getLogger().info("CnRestHelper", "Break retry. Reason: received DeviceInRoamingException");
                    retry = Flowable.error(error);
                } else {
                    List list = getRetryDelays();
                    long longValue = ((Number) list.get(attemptIndex)).longValue();
                    Logger2.getLogger().debug("CnRestHelper", "Delay retry by " + longValue + " second(s)");
                    // The timer's single emission makes retryWhen resubscribe to the source. An
                    // error from this flow ends the chain with that error instead.
                    retry = Flowable.timer(longValue, TimeUnit.SECONDS);
                }
                return retry;
            });
        }

        @Override
        public Publisher<?> apply(Flowable<Throwable> attempts) {
            return retryFlow(attempts);
        }
    }
}
