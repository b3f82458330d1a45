/*
 * Maps each distinct lowStorage value to Unit after a non-null check. The flag is reread from the
 * subject when UploadController rebuilds the status.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import io.reactivex.functions.Function;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class LowStorageSink<T, R> implements Function {
    public static final LowStorageSink INSTANCE = new LowStorageSink();

    public final void check(Boolean bool) {
        Intrinsics.checkNotNullParameter(bool, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((Boolean) obj);
        return Unit.INSTANCE;
    }
}
