/*
 * Success callback for TaskResultSource. When the multi-delete result arrives, it logs the result
 * and completes the Single with FileItem.Companion.empty(), so callers learn only that the task
 * finished, not what it returned. It runs at most once, because take(1) limits the stream ahead of
 * it.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.cloudikefiles.api.model.MultiDeleteResult;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.logging.Logger2;

import io.reactivex.SingleEmitter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OnNextHandler extends Lambda implements Function1 {
    final SingleEmitter $emitter;

    public final void onNext(MultiDeleteResult multiDeleteResult) {
        Logger2 logger = Logger2.getLogger();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onNext ");
        stringBuilder.append(multiDeleteResult);
        logger.info("TaskStatusMultiOnSubs", stringBuilder.toString());
        this.$emitter.onSuccess(FileItem.Companion.empty());
    }

    OnNextHandler(SingleEmitter emitter) {
        super(1);
        this.$emitter = emitter;
    }

    @Override
    public Object invoke(Object obj) {
        onNext((MultiDeleteResult) obj);
        return Unit.INSTANCE;
    }
}
