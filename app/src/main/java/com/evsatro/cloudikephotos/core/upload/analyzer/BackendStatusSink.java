/*
 * Maps each reason list from the battery analyzer held in backendUploader to Unit after a non-null
 * check. UploadController only needs the signal, since buildStatus rereads the current list
 * itself.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import io.reactivex.functions.Function;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class BackendStatusSink<T, R> implements Function {
    public static final BackendStatusSink INSTANCE = new BackendStatusSink();

    public final void check(List<? extends UploadStatus.Reason> it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((List<? extends UploadStatus.Reason>) ((List) obj));
        return Unit.INSTANCE;
    }
}
