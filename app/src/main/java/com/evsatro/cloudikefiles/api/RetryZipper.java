/*
 * Pairs an error with its attempt index into a Kotlin Pair, which RetryDelayFunction splits back
 * into the throwable and the index.
 */
package com.evsatro.cloudikefiles.api;

import io.reactivex.functions.BiFunction;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

public final class RetryZipper implements BiFunction {

        @Override
        public final Object apply(
            Object t,
            Object u) {
                Intrinsics.checkNotNull(t, "t");
                Intrinsics.checkNotNull(u, "u");
                Integer ux = (Integer) u;
                return TuplesKt.to((Throwable) t, ux);
        }
}
