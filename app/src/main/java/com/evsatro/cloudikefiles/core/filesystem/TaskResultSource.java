/*
 * Turns a server-side task, named by taskId, into a Single that succeeds once the task's
 * multi-delete result is fetched. On subscribe it polls the task status every second and keeps
 * only statuses whose state equals DONE's or ERROR's value. It maps the first such status to
 * either a result request or an ApiException. OnNextHandler and OnErrorHandler settle the emitter,
 * and EmitterDisposer ties disposal of the Single to the polling subscription.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.api.RestHelper;
import com.evsatro.cloudikefiles.api.model.MultiDeleteResult;
import com.evsatro.cloudikefiles.api.model.TaskStatus;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.exception.ApiException;
import com.evsatro.logging.Logger2;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TaskResultSource implements SingleOnSubscribe<FileItem> {
    public static final Companion Companion = new Companion(null);
    /**
     * Sent with every status and result request; the constructor rejects null.
     */
    private final String taskId;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public TaskResultSource(String taskId) {
        Intrinsics.checkParameterIsNotNull(taskId, "taskId");
        this.taskId = taskId;
    }

    @Override
    public void subscribe(SingleEmitter<FileItem> emitter) {
        Intrinsics.checkParameterIsNotNull(emitter, "emitter");
        // Poll the task status every second until it is done or failed
        Flowable flowable = Flowable.interval(1L, TimeUnit.SECONDS).doOnEach((Consumer) IntervalLogger.INSTANCE).onBackpressureDrop().flatMapSingle(new Function<Long, SingleSource<? extends TaskStatus>>() {
            @Override
            public SingleSource<? extends TaskStatus> apply(Long it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                // mask 4: the optional third argument keeps its default
                return (SingleSource) RestHelper.withRetry(FilesApi.DefaultImpls.getTaskStatus(FileManager.Companion.getBrowser().getApi(), FileManager.Companion.getInstance().getToken(), TaskResultSource.this.taskId, null, 4, null))
                        .subscribeOn(Schedulers.io());
            }
        }, false, 1).filter((Predicate) NonTerminalStatusFilter.INSTANCE).flatMapSingle(new Function<TaskStatus, SingleSource<? extends MultiDeleteResult>>() {
            @Override
            public SingleSource<? extends MultiDeleteResult> apply(TaskStatus taskStatus) {
                Intrinsics.checkParameterIsNotNull(taskStatus, "taskStatus");
                Single single;
                // Only DONE or ERROR statuses reach this point, so anything not DONE is a failure
                // whose message carries the result URL.
                if (Intrinsics.areEqual((Object) taskStatus.getState(), (Object) TaskStatus.State.DONE.getValue())) {
                    Logger2.getLogger().info("TaskStatusMultiOnSubs", "Operation completed; getting result");
                    // Uses the same retry wrapper and the same default-argument mask as the status
                    // call.
                    single = RestHelper.withRetry(FilesApi.DefaultImpls.getMultiDeleteTaskResult(FileManager.Companion.getBrowser().getApi(), FileManager.Companion.getInstance().getToken(), TaskResultSource.this.taskId, null, 4, null));
                } else {
                    single = Single.error(new ApiException("Operation error: " + taskStatus.getResultUrl()));
                    Intrinsics.checkExpressionValueIsNotNull(single, "Single.error(ApiExceptio\u2026{taskStatus.resultUrl}\"))");
                }
                return (SingleSource) single;
            }
        }).take(1L);
        Intrinsics.checkExpressionValueIsNotNull(flowable, "Flowable\n               …\n                .take(1)");
        // Because of take(1), the first DONE or ERROR status ends the polling, and this callback
        // pair then settles the emitter.
        Disposable disposable = io.reactivex.rxkotlin.SubscribersKt.subscribeBy(flowable, new OnErrorHandler(emitter), (Function0) NoOpCallback.INSTANCE, new OnNextHandler(emitter));
        // Disposing the Single cancels the interval along with any request still in flight.
        emitter.setCancellable(new EmitterDisposer(disposable));
    }
}
