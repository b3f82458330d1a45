/*
 * Maps each value of PhotoManager's logout state to Unit after a non-null check, so a logout
 * change triggers a status rebuild in UploadController.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import io.reactivex.functions.Function;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class LoggingOutSink<T, R> implements Function {
    public static final LoggingOutSink INSTANCE = new LoggingOutSink();

    public final void check(Boolean bool) {
        Intrinsics.checkNotNullParameter(bool, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((Boolean) obj);
        return Unit.INSTANCE;
    }
}
