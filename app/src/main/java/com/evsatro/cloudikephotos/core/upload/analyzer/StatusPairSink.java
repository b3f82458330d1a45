package com.evsatro.cloudikephotos.core.upload.analyzer;

import io.reactivex.functions.Function;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Same as CombinedSink, for the permission and upload-count pipeline; the combined values are dropped.
 */
final class StatusPairSink<T, R> implements Function {
    public static final StatusPairSink INSTANCE = new StatusPairSink();

    @Override
    public Object apply(Object obj) {
        check((Object[]) obj);
        return Unit.INSTANCE;
    }

    public final void check(Object[] it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }
}
