/*
 * Maps each reason list from the competition analyzer held in uploadSource to Unit after a
 * non-null check. buildStatus rereads that list, so only the emission signal is kept.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import io.reactivex.functions.Function;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class UploadSourceSink<T, R> implements Function {
    public static final UploadSourceSink INSTANCE = new UploadSourceSink();

    public final void check(List<? extends UploadStatus.Reason> it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((List<? extends UploadStatus.Reason>) ((List) obj));
        return Unit.INSTANCE;
    }
}
