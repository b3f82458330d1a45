/*
 * Derives the list of battery-related reasons that hold back uploading and keeps the latest list
 * in a BehaviorSubject for callers of getStatuses. The constructor joins the battery state source
 * with the upload config stream through combineLatest and hands each pair to
 * BatteryReasonCombiner. StatusConsumer pushes every resulting list into the subject, while stream
 * errors go to BatteryErrorHandler instead.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import android.content.Context;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.BatteryStateReceiver;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class BatteryConditionAnalyzer {

    public static final Companion Companion = new Companion();
    private final BehaviorSubject<List<UploadStatus.Reason>> statusSubject;
    private final Disposable disposable;

    public static final class Companion {
        private Companion() {}
    }

    public BatteryConditionAnalyzer(Context context) {
        // Created empty, so subscribers get nothing until both sources have emitted once; after
        // that each new subscriber receives the latest list at once.
        BehaviorSubject<List<UploadStatus.Reason>> subject = BehaviorSubject.create();
        this.statusSubject = subject;
        Observable battStateObservable = Observable.create(new BatteryStateReceiver(context));
        Observable uploadConfObservable = PhotoManager.getUploadManager().observeConfig();
        // combineLatest recomputes the reasons whenever either the battery state or the config
        // changes, reusing the other source's last value.
        Observable combinedObservable = Observable.combineLatest(battStateObservable, uploadConfObservable, new BatteryReasonCombiner());
        // completion is ignored, only errors and new reason lists are handled
        disposable = SubscribersKt.subscribeBy(combinedObservable, BatteryErrorHandler.INSTANCE, () -> Unit.INSTANCE, new StatusConsumer());
    }

    public final BehaviorSubject<List<UploadStatus.Reason>> getStatuses() {
        return statusSubject;
    }

    private final class StatusConsumer extends Lambda implements Function1 {
        StatusConsumer() {
            super(1);
        }

        public final void accept(List<UploadStatus.Reason> it) {
            getStatuses().onNext(it);
        }

        @Override
        public Object invoke(Object p1) {
            accept((List<UploadStatus.Reason>) p1);
            return Unit.INSTANCE;
        }
    }
}
