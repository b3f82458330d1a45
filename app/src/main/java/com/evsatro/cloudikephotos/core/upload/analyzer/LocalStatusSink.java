/*
 * Maps each reason list from the connection analyzer held in localUploader to Unit after a
 * non-null check. buildStatus rereads the current list, so the value itself is dropped.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import io.reactivex.functions.Function;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class LocalStatusSink<T, R> implements Function {
    public static final LocalStatusSink INSTANCE = new LocalStatusSink();

    public final void check(List<? extends UploadStatus.Reason> it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((List<? extends UploadStatus.Reason>) ((List) obj));
        return Unit.INSTANCE;
    }
}
