/*
 * A Kotlin one-argument function that wraps an ApiFileEntry from the task-result request in a
 * FileItem and resolves the SingleEmitter with it; FileTaskResultSource uses it as its value
 * callback.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.logging.Logger2;

import io.reactivex.SingleEmitter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ResultEmitter extends Lambda implements Function1 {
    @Override
    public Object invoke(Object o) {
        this.emitResult((ApiFileEntry) o);
        return Unit.INSTANCE;
    }

    public final void emitResult(ApiFileEntry it) {
        Logger2.getLogger().info("TaskStatusOnSubs", "onNext " + it);
        // No Realm is passed here, unlike FileDownloadSource; the item is built from the entry's
        // path and the entry itself.
        this.emitter.onSuccess(FileItem.Companion.create(null, it.getPath(), it));

    }

    final SingleEmitter emitter;

    ResultEmitter(SingleEmitter emitter) {
        super(1);
        this.emitter = emitter;
    }
}
