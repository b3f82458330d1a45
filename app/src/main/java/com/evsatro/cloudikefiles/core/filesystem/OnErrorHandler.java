/*
 * Error callback for TaskResultSource's polling stream: it logs the throwable at info level and
 * fails the waiting Single with it. This covers a failed status or result request as well as the
 * ApiException raised when a task ends in error.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.logging.Logger2;

import io.reactivex.SingleEmitter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class OnErrorHandler extends Lambda implements Function1 {
    final SingleEmitter $emitter;

    public final void onError(Throwable th) {
        Intrinsics.checkParameterIsNotNull(th, "it");
        Logger2.getLogger().info("TaskStatusMultiOnSubs", "onError", th);
        this.$emitter.onError(th);
    }

    OnErrorHandler(SingleEmitter emitter) {
        super(1);
        this.$emitter = emitter;
    }

    @Override
    public Object invoke(Object obj) {
        onError((Throwable) obj);
        return Unit.INSTANCE;
    }
}
