package com.evsatro.cloudikephotos.network;

import com.evsatro.cloudikephotos.core.DeviceInRoamingException;
import com.evsatro.logging.Logger2;

import io.reactivex.c.h;
import io.reactivex.h_2;
import io.reactivex.t;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.a.l;
import kotlin.q;

import retrofit2.HttpException;

/**
 * retryDelays are seconds. retryLimit is the list size, so adding a delay also adds a retry.
 */
public final class RetryPolicyKt {

    private static final List<Long> retryDelays = l.a(1L, 4L, 7L, 10L);
    private static final int retryLimit = retryDelays.size();

    // HTTP codes for which the request is not retried
    private static final List<Integer> retryableCodes = l.a(401, 403, 404);

    public static final int getRetryLimit() {
        return retryLimit;
    }

    public static final List getRetryDelays() {
        return retryDelays;
    }

    public static final List getRetryableCodes() {
        return retryableCodes;
    }

    public static final <T> t<T> withRetry(t<T> source) {
        return withRetryV2(source);
    }

    public static final <T> t<T> withRetryV2(t<T> source) {
        // One shared RetryHandler serves every source; it keeps no fields.
        t<T> retry = source.d((h) RetryHandler.INSTANCE);
        return retry;
    }

    static final class RetryHandler<T, R> implements h {

        public static final RetryHandler INSTANCE;

        public final org.a.b_2<?> handleRetries(h_2<Throwable> attempts) {
            h_2<Integer> range = h_2.a(0, getRetryLimit() + 1);
            h_2 zipped = attempts.a((org.a.b_2) range, (io.reactivex.c.c_2) new AttemptZipper());
            return (org.a.b_2) zipped.a((h) RetryDelayMapper.INSTANCE);
        }

        @Override
        public Object b(Object attempts) {
            return this.handleRetries((h_2) attempts);
        }

        static {
            RetryHandler handler = new RetryHandler();
            INSTANCE = handler;
        }

        // Pairs each failure with its attempt number
        public static final class AttemptZipper<T1, T2, R> implements io.reactivex.c.c_2 {

            @Override
            public final Object a(Object t, Object u) {
                // u is the attempt number and t is the failure it is paired with.
                Integer attempt = (Integer) u;
                return q.a((Throwable) t, attempt);
            }
        }

        // Either fails the stream or delays the next attempt
        static final class RetryDelayMapper<T, R> implements h {

            public static final RetryDelayMapper INSTANCE;

            public final org.a.b_2<? extends Long> mapDelay(kotlin.l<? extends Throwable, Integer> pair) {
                Throwable throwable = (Throwable) pair.c();
                Integer index = (Integer) pair.d();
                h_2<Long> flow;
                // Checks run in this order: attempt limit, codes in retryableCodes, then roaming.
                // Each one ends retrying with the same throwable. With delays 1, 4, 7, 10, index 0
                // waits 1 second, index 3 waits 10, and index 4 fails.
                if (index.intValue() >= getRetryLimit()) {
                    flow = h_2.a(throwable);
                } else if (throwable instanceof HttpException && getRetryableCodes().contains(((HttpException) throwable).a())) {
                    flow = h_2.a(throwable);
                } else if (throwable instanceof DeviceInRoamingException) {
                    Logger2.getLogger().info("PhRestHelper", "Break retry. Reason: received DeviceInRoamingException");
                    flow = h_2.a(throwable);
                } else {
                    long delay = ((Number) getRetryDelays().get(index)).longValue();
                    Logger2.getLogger().debug("PhRestHelper", "Delay retry by " + delay + " second(s)");
                    flow = h_2.b(delay, TimeUnit.SECONDS);
                }
                return (org.a.b_2) flow;
            }

            @Override
            public Object b(Object pair) {
                return this.mapDelay((kotlin.l) pair);
            }

            static {
                RetryDelayMapper mapper = new RetryDelayMapper();
                INSTANCE = mapper;
            }
        }
    }
}
