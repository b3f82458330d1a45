/*
 * Maps each distinct upload count to Unit after a non-null check, feeding UploadController's
 * status-only pipeline so a new count republishes the status.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import io.reactivex.functions.Function;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class UploadCountSink<T, R> implements Function {
    public static final UploadCountSink INSTANCE = new UploadCountSink();

    public final void check(Integer num) {
        Intrinsics.checkNotNullParameter(num, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((Integer) obj);
        return Unit.INSTANCE;
    }
}
