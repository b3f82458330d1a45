/*
 * Maps each emitted UploadConfig to Unit after a non-null check. buildStatus reads the auto-upload
 * and video settings from the upload manager's current config instead of this value.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import com.evsatro.cloudikephotos.core.upload.UploadConfig;

import io.reactivex.functions.Function;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

final class UploadConfigSink<T, R> implements Function {
    public static final UploadConfigSink INSTANCE = new UploadConfigSink();

    public final void check(UploadConfig uploadConfig) {
        Intrinsics.checkNotNullParameter(uploadConfig, "it");
    }

    @Override
    public Object apply(Object obj) {
        check((UploadConfig) obj);
        return Unit.INSTANCE;
    }
}
