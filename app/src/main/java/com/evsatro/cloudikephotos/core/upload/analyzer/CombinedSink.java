/*
 * Combiner for UploadController's main combineLatest: checks that the latest-values array is
 * non-null, discards it and returns Unit, so every emission simply runs updateStatus(true).
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import io.reactivex.functions.Function;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class CombinedSink<T, R> implements Function {
    public static final CombinedSink INSTANCE = new CombinedSink();

    @Override
    public Object apply(Object obj) {
        check((Object[]) obj);
        return Unit.INSTANCE;
    }

    public final void check(Object[] it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }
}
