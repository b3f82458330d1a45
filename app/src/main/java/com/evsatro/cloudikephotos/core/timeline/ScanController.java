/*
 * Listens to MediaStore change events for the controller's whole life and, only while activated,
 * turns each event into a local timeline sync. The subscription is made once in the constructor,
 * and activate and deactivate only flip a flag that is read on each event. Events that arrive
 * while the controller is inactive are logged and dropped. Errors from the event stream go to
 * ScanErrorLogger, which logs them and does not rethrow.
 */
package com.evsatro.cloudikephotos.core.timeline;

import android.content.Context;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.network2.MediaStoreObservable;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class ScanController {
    /**
     * Volatile because activate and deactivate write it while the thread that delivers media
     * events reads it. It starts false, so nothing syncs until activate is called.
     */
    private volatile boolean active;
    private final Disposable subscription;
    public static final ScanController.Companion companion =
            new ScanController.Companion(null);

    public ScanController(Context context) {
        Observable mediaEvents = Observable.create(new MediaStoreObservable(context));
        final class MediaEventListener extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                onMediaEvent((Unit) o);
                return Unit.INSTANCE;
            }

            public final void onMediaEvent(Unit event) {
                // The flag is read per event rather than at subscription time, so a change takes
                // effect on the next event.
                if (ScanController.this.active) {
                    PhotoManager.getTimeline().syncLocalTimeline();
                } else {
                    Logger2.getLogger().info("PhScanController", "Media event received but scan was not initiated by the client app");
                }
            }

            MediaEventListener() {
                super(1);
            }
        }

        // Completion of the media events needs no handling
        this.subscription = SubscribersKt.subscribeBy(mediaEvents, ScanErrorLogger.INSTANCE, () -> Unit.INSTANCE,
                new MediaEventListener());
    }

    public final void activate() {
        this.active = true;
        Logger2.getLogger().verbose("PhScanController", "Scan controller activated");
    }

    public final void deactivate() {
        this.active = false;
        Logger2.getLogger().verbose("PhScanController", "Scan controller de-activated");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
