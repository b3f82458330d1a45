/*
 * Emits a Unit signal whenever device media may have changed, without saying what changed, so
 * consumers must query again. On subscribe it registers a broadcast receiver for
 * media-scanner-finished and media-mounted events. It also registers one content observer on the
 * external image and video collections. Both inner classes forward to the shared emitter field,
 * which is set before any registration so their callbacks never see it unset. Disposing the stream
 * unregisters both.
 */
package com.evsatro.cloudikephotos.network2;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.evsatro.logging.Logger2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

import kotlin.Unit;

public final class MediaStoreObservable implements ObservableOnSubscribe<Unit> {
    public static final Companion Companion = new Companion();
    private static final String TAG = "MediaEventOnSubs";
    private ObservableEmitter<Unit> emitter;
    private MediaScannerReceiver broadcastReceiver;
    private MediaStoreObserver contentObserver;
    private final Context context;

    private final class MediaScannerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The disposed check drops events that race with cancellation.
            if (!MediaStoreObservable.this.emitter.isDisposed()) {
                Logger2.getLogger().debug(MediaStoreObservable.TAG, "Received media scanner broadcast event: " + intent);
                MediaStoreObservable.this.emitter.onNext(Unit.INSTANCE);
            }
        }
    }

    private final class MediaStoreObserver extends ContentObserver {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Same disposed check as the receiver, so each source stops forwarding once the stream
            // is disposed.
            if (!MediaStoreObservable.this.emitter.isDisposed()) {
                Logger2.getLogger().debug(MediaStoreObservable.TAG, "Received media store changed event");
                MediaStoreObservable.this.emitter.onNext(Unit.INSTANCE);
            }
        }

        public MediaStoreObserver(Handler handler) {
            super(handler);
        }
    }

    @Override
    public void subscribe(ObservableEmitter<Unit> emitter) throws Exception {
        // Serialized because the receiver runs on the main thread while an observer with no
        // handler gets onChange on a binder thread, and RxJava requires that onNext calls never
        // overlap.
        this.emitter = emitter.serialize();
        this.broadcastReceiver = new MediaScannerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        // These two actions carry a file: data URI, and a filter with no data scheme would not
        // match intents that have data.
        intentFilter.addDataScheme("file");
        Context context = this.context;
        MediaScannerReceiver mediaScannerReceiver = this.broadcastReceiver;
        context.registerReceiver((BroadcastReceiver) mediaScannerReceiver, intentFilter);
        Logger2.getLogger().info(TAG, "Registered");
        // With a null handler, onChange is called directly instead of being posted to a looper.
        this.contentObserver = new MediaStoreObserver(null);
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        MediaStoreObserver mediaStoreObserver = this.contentObserver;
        // Passing true also reports changes to individual items below the collection URI. The same
        // observer object is registered for images and videos, so the single unregister call in
        // cancel removes both.
        contentResolver.registerContentObserver(uri, true, mediaStoreObserver);
        contentResolver = this.context.getContentResolver();
        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        MediaStoreObserver mediaStoreObserver2 = this.contentObserver;
        contentResolver.registerContentObserver(uri, true, mediaStoreObserver2);
        emitter.setCancellable(new Cancellable() {
            @Override
            public final void cancel() {
                MediaStoreObservable.this.context.unregisterReceiver((BroadcastReceiver) MediaStoreObservable.this.broadcastReceiver);
                ContentResolver contentResolver = MediaStoreObservable.this.context.getContentResolver();
                MediaStoreObserver observer = MediaStoreObservable.this.contentObserver;
                contentResolver.unregisterContentObserver(observer);
                Logger2.getLogger().info(MediaStoreObservable.TAG, "Unregistered");
            }
        });
    }

    public MediaStoreObservable(Context context) {
        this.context = context;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
