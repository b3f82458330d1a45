/*
 * Moves the ForeService into or out of foreground mode based on four inputs: how many callers
 * currently need it, whether the service is bound, which notification factory is installed, and
 * the latest upload status. Callers change the counter with increment and decrement, the service
 * connection flips the binding flag, and setNotificationAdapter supplies the factory. Each input
 * feeds a subject, and the subjects are combined on the main thread into one callback that shows,
 * updates or hides the foreground notification.
 */
package com.evsatro.cloudikephotos.core.upload.foreground;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.Optional;
import com.evsatro.logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function4;
import io.reactivex.rxkotlin.Observables;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ForegroundController {

    public static final Companion2 Companion = new Companion2(null);

    /**
     * Binder handed over by the connection; null until the service connects and again after it
     * disconnects, so every use in the combine callback checks it first.
     */
    private ForeService.ForeBinder service;
    /**
     * Replays the latest count to the combined stream; it starts at 0 because it is created from
     * the field before any increment.
     */
    private final BehaviorSubject<Integer> foregroundCounterSubject;
    private final BehaviorSubject<Boolean> serviceBindingSubject;
    /**
     * The count can go below zero; the combine callback treats any value of 0 or less as no
     * outstanding request.
     */
    private int foregroundCounter;
    private final ForegroundServiceConnection serviceConnection;
    private final BehaviorSubject<Optional<ForegroundNotificationFactory>> notificationAdapterSubject;
    private Disposable disposable;

    public final void increment() {
        ++this.foregroundCounter;
        this.foregroundCounterSubject.onNext(foregroundCounter);
    }

    public final void decrement() {
        --this.foregroundCounter;
        this.foregroundCounterSubject.onNext(foregroundCounter);
    }

    /**
     * Passing null wraps to an empty Optional, which makes the combine callback hide the
     * notification whatever the counter says.
     */
    public final void setNotificationAdapter(ForegroundNotificationFactory notificationAdapter) {
        this.notificationAdapterSubject.onNext(new Optional(notificationAdapter));
    }

    public ForegroundController(Observable<UploadStatus> uploadStatusObservable) {
        BehaviorSubject subject = BehaviorSubject.createDefault(foregroundCounter);
        this.foregroundCounterSubject = subject;
        subject = BehaviorSubject.createDefault(false);
        this.serviceBindingSubject = subject;
        this.serviceConnection = new ForegroundServiceConnection();
        subject = BehaviorSubject.createDefault(new Optional(null));
        this.notificationAdapterSubject = subject;
        Intent intent = new Intent(PhotoManager.INSTANCE.getContext(), ForeService.class);
        // Binding only starts here, so the binding flag stays false and nothing is shown until
        // onServiceConnected fires.
        PhotoManager.INSTANCE.getContext().bindService(intent, (ServiceConnection)this.serviceConnection, 1);
        Observables observables = Observables.INSTANCE;
        // Moving every source to the main thread makes the combine callback, and so every binder
        // call, run on the main thread.
        Observable counterObservable = this.foregroundCounterSubject.observeOn(AndroidSchedulers.mainThread());
        Observable bindingObservable = this.serviceBindingSubject.observeOn(AndroidSchedulers.mainThread());
        Observable statusObservable = uploadStatusObservable.observeOn(AndroidSchedulers.mainThread());
        Observable adapterObservable = this.notificationAdapterSubject.observeOn(AndroidSchedulers.mainThread());
        // combineLatest emits only after every source has emitted once; the three subjects have
        // defaults, so the first run waits for the first upload status. Example with a factory set
        // and the service bound: a count going from 0 to 1 shows the foreground, a new status or a
        // count of 2 only updates the notification, and a count back at 0 hides it.
        Observable combined = Observable.combineLatest((ObservableSource)counterObservable, (ObservableSource)bindingObservable, (ObservableSource)statusObservable, (ObservableSource)adapterObservable, (Function4)(new Function4() {
            public final Object apply(Object t1, Object t2, Object t3, Object t4) {
                Optional optionalAdapter = (Optional)t4;
                UploadStatus status = (UploadStatus)t3;
                Boolean bindingState = (Boolean)t2;
                Integer counter = (Integer)t1;
                ForegroundNotificationFactory adapter = (ForegroundNotificationFactory)optionalAdapter.getValue();
                if (adapter == null) {
                    ForeService.ForeBinder s = ForegroundController.getService(ForegroundController.this);
                    if (s != null) {
                        s.hideForeground();
                    }
                } else if (bindingState.booleanValue()) {
                    if (counter > 0) {
                        ForeService.ForeBinder s = ForegroundController.getService(ForegroundController.this);
                        if (s != null) {
                            // While the service already reports foreground, later emissions go to
                            // updateNotification instead of showForeground.
                            if (s.isForeground()) {
                                s.updateNotification(adapter.createNotification(status));
                            } else {
                                s.showForeground(adapter.createNotification(status));
                            }
                        }
                    } else {
                        ForeService.ForeBinder s = ForegroundController.getService(ForegroundController.this);
                        if (s != null) {
                            s.hideForeground();
                        }
                    }
                }

                return Unit.INSTANCE;
            }
        }));
        this.disposable = combined.subscribe();
    }

    public static final BehaviorSubject getServiceBindingSubject(ForegroundController controller) {
        return controller.serviceBindingSubject;
    }

    public static final void setService(ForegroundController controller, ForeService.ForeBinder binder) {
        controller.service = binder;
    }

    public static final ForeService.ForeBinder getService(ForegroundController controller) {
        return controller.service;
    }

    /**
     * Forwards Android's bind callbacks as the stored binder reference plus a true or false
     * emission on the binding subject.
     */
    private final class ForegroundServiceConnection implements ServiceConnection {

        /**
         * The binder is stored before true is emitted, so the callback triggered by that emission
         * can already reach it.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.getLogger().info("PhForeCtrl", "Foreground service bound");
            ForegroundController.setService(ForegroundController.this, (ForeService.ForeBinder)service);
            getServiceBindingSubject(ForegroundController.this).onNext(true);
        }

        public void onServiceDisconnected(ComponentName name) {
            Logger2.getLogger().warning("PhForeCtrl", "Foreground service bound");
            ForegroundController.setService(ForegroundController.this, null);
            getServiceBindingSubject(ForegroundController.this).onNext(false);
            Logger2.getLogger().warning("PhForeCtrl", "Foreground service unexpectedly unbound");
        }

        public ForegroundServiceConnection() {
        }
    }

    public static final class Companion2 {
        private Companion2() {
        }

        public Companion2(DefaultConstructorMarker marker) {
            this();
        }
    }
}
