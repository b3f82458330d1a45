/*
 * Derives the list of network-related reasons that hold back uploading and keeps the latest one in
 * a BehaviorSubject returned by getStatuses. The constructor starts NetworkMonitor and combines
 * its state stream with the upload config stream. ConnectionReasonCombiner builds a list from each
 * pair, and StatusConsumer pushes that list into the subject; stream errors are logged by
 * ConnectionErrorHandler.
 */
package com.evsatro.cloudikephotos.core.upload.analyzer;

import android.content.Context;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConnectionConditionAnalyzer {

    public static final Companion Companion = new Companion();
    private final BehaviorSubject<List<UploadStatus.Reason>> statusSubject;
    private final Disposable disposable;

    public static final class Companion {
        private Companion() {}
    }

    public ConnectionConditionAnalyzer(Context context) {
        BehaviorSubject<List<UploadStatus.Reason>> subject = BehaviorSubject.create();
        this.statusSubject = subject;
        NetworkMonitor.INSTANCE.startMonitoring(context);
        Observable networkStateObservable = NetworkMonitor.INSTANCE.getStateObservable();
        Observable uploadConfObservable = PhotoManager.getUploadManager().observeConfig();
        // No list is produced until both the network state and the config have emitted at least
        // once; after that any change in either recomputes the reasons.
        Observable combinedObservable = Observable.combineLatest(networkStateObservable, uploadConfObservable, new ConnectionReasonCombiner());
        // completion is ignored, only errors and new reason lists are handled
        disposable = SubscribersKt.subscribeBy(combinedObservable, ConnectionErrorHandler.INSTANCE, () -> Unit.INSTANCE, new StatusConsumer());
    }

    public final BehaviorSubject<List<UploadStatus.Reason>> getStatuses() {
        return statusSubject;
    }

    private final class StatusConsumer extends Lambda implements Function1 {

        StatusConsumer() {
            super(1);
        }

        /**
         * Each emitted list replaces the subject's current value, so getStatuses reports the list
         * for the newest network and config pair.
         */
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
