/*
 * Produces a Single FileItem for a server-side task named by taskId by polling its status and then
 * fetching its result. subscribe builds a Flowable that ticks each second, asks for the task
 * status through RestHelper.withRetry on the io scheduler, and keeps only statuses that
 * UnfinishedStatusFilter accepts. The first kept status becomes either a result request or an
 * ApiException, and take(1) stops the polling after that first outcome. ErrorEmitter, EmptyAction
 * and ResultEmitter route error, completion and value to the SingleEmitter, and DisposeAction ties
 * the subscription to the Single's lifetime.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import com.evsatro.cloudikefiles.api.FilesApi;
import com.evsatro.cloudikefiles.api.RestHelper;
import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.api.model.TaskStatus;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.exception.ApiException;
import com.evsatro.logging.Logger2;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FileTaskResultSource implements SingleOnSubscribe<FileItem> {
    public static final Companion Companion = new Companion(null);
    private final String taskId;

    public FileTaskResultSource(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void subscribe(SingleEmitter<FileItem> emitter) {
        // Poll the task status once a second; when the task has finished, fetch its result and emit it once
        Flowable flowable = Flowable
                .interval(1L, TimeUnit.SECONDS)
                .doOnEach(IntervalLogger.instance)
                .onBackpressureDrop()
                .flatMapSingle(new Function<Long, SingleSource<? extends TaskStatus>>() {
                    @Override
                    public SingleSource<? extends TaskStatus> apply(Long it) {
                        return RestHelper.withRetry(
                                FilesApi.DefaultImpls.getTaskStatus(
                                        FileManager.Companion.getBrowser().getApi(),
                                        FileManager.Companion.getInstance().getToken(),
                                        taskId, null, 4, null))
                                .subscribeOn(Schedulers.io());
                    }
                }, false, 1)
                .filter(UnfinishedStatusFilter.instance)
                .flatMapSingle(new Function<TaskStatus, SingleSource<? extends ApiFileEntry>>() {
                    @Override
                    public SingleSource<? extends ApiFileEntry> apply(TaskStatus taskStatus) {
                        Single result;
                        // Only the DONE state leads to fetching the result; any other state that
                        // got past the filter fails the Single with an ApiException carrying the
                        // status's result URL.
                        if (Intrinsics.areEqual(taskStatus.getState(), TaskStatus.State.DONE.getValue())) {
                            Logger2.getLogger().info("TaskStatusOnSubs", "Operation completed; getting result");
                            result = RestHelper.withRetry(
                                    FilesApi.DefaultImpls.getTaskResult(
                                            FileManager.Companion.getBrowser().getApi(),
                                            FileManager.Companion.getInstance().getToken(),
                                            taskId, null, 4, null));
                        } else
                            result = Single.error(new ApiException("Operation error: " +
                                    taskStatus.getResultUrl()));
                        return result;
                    }
                })
                .take(1L);
        ResultEmitter onNext = new ResultEmitter(emitter);
        // subscribeBy takes callbacks in the order error, completion, value; completion needs no
        // action because the value has already resolved the Single.
        Disposable disposable = io.reactivex.rxkotlin.SubscribersKt.subscribeBy(flowable, new ErrorEmitter(emitter), EmptyAction.instance, onNext);
        emitter.setCancellable(new DisposeAction(disposable));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
