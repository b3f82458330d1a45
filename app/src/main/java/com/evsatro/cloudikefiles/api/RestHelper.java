package com.evsatro.cloudikefiles.api;

import io.reactivex.functions.Function;
import io.reactivex.t;

import java.util.List;

import kotlin.a.l;
import kotlin.jvm.internal.Intrinsics;

public final class RestHelper {
    private static final List<Long> retryDelays = l.a(new Long[]{1L, 4L, 7L, 10L});
    /**
     * Equals the number of retry delays, so every retry index below it has a delay entry.
     */
    private static final int retriesLimit;

    public static final int getRetriesLimit() {
        return retriesLimit;
    }

    public static final List getRetryDelays() {
        return retryDelays;
    }

    public static final <T> t<T> withRetry(t<T> $this$withRetry) {
        Intrinsics.d($this$withRetry, "$this$withRetry");
        return withRetryV2($this$withRetry);
    }

    public static final <T> t<T> withRetryV2(t<T> $this$withRetryV2) {
        Intrinsics.d($this$withRetryV2, "$this$withRetryV2");
        t<T> retryWhen = $this$withRetryV2.d((Function) RetryWhenFunction.INSTANCE);
        Intrinsics.a(retryWhen);
        return retryWhen;
    }

    static {
        // This must stay after the retryDelays initializer, because static initializers run in
        // textual order.
        retriesLimit = retryDelays.size();
    }
}
