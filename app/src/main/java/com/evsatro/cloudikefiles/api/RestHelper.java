/*
 * Keeps a retry schedule of 1, 4, 7 and 10 seconds and applies it to a Single through retryWhen,
 * so a failing source is resubscribed up to four times. RetryWhenFunction, RetryZipper and
 * RetryDelayFunction handle each error.
 */
package com.evsatro.cloudikefiles.api;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class RestHelper {
    private static final List<Long> retryDelays = CollectionsKt.listOf(new Long[]{1L, 4L, 7L, 10L});
    private static final int retriesLimit;

    public static final int getRetriesLimit() {
        return retriesLimit;
    }

    public static final List getRetryDelays() {
        return retryDelays;
    }

    public static final <T> Single<T> withRetry(Single<T> $this$withRetry) {
        Intrinsics.checkNotNullParameter($this$withRetry, "$this$withRetry");
        return withRetryV2($this$withRetry);
    }

    public static final <T> Single<T> withRetryV2(Single<T> $this$withRetryV2) {
        Intrinsics.checkNotNullParameter($this$withRetryV2, "$this$withRetryV2");
        Single<T> retryWhen = $this$withRetryV2.retryWhen((Function) RetryWhenFunction.INSTANCE);
        Intrinsics.checkNotNull(retryWhen);
        return retryWhen;
    }

    static {
        // Static initializers run in textual order, so retryDelays already holds four entries
        // here, giving a limit of 4.
        retriesLimit = retryDelays.size();
    }
}
