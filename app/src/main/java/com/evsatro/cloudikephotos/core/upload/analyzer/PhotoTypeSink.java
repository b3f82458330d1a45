/*
 * Maps each BucketEntity list from the item DAO's observeItems stream to Unit after a non-null
 * check, so any change there makes UploadController rebuild the status and its counts.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;

import io.reactivex.functions.Function;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class PhotoTypeSink<T, R> implements Function {
    public static final PhotoTypeSink INSTANCE = new PhotoTypeSink();

    public final void check(List<BucketEntity> it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((List<BucketEntity>) ((List) obj));
        return Unit.INSTANCE;
    }
}
