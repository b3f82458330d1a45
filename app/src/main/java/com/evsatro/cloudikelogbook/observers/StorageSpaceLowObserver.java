/*
 * RxJava source that emits whether any logbook event of the low-storage type is stored, and emits
 * again on each change to those events. subscribe opens a Realm, builds the query, attaches the
 * listener, sends the current state once and registers a cancel action that removes the listener
 * and closes the Realm.
 */
package com.evsatro.cloudikelogbook.observers;

import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.evsatro.cloudikelogbook.model.CoreEvent;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public final class StorageSpaceLowObserver implements ObservableOnSubscribe<java.lang.Boolean> {
    private RealmResults<CoreEvent> results;
    private Realm realm;
    private RealmQuery<CoreEvent> query;
    
    /**
     * True once at least one matching event exists; zero rows give false. The listener can emit
     * the same value several times in a row.
     */
    private final boolean checkStorageSpaceLow() {
        return query.count() > 0L;
    }
    
    @java.lang.Override()
    public void subscribe(@org.jetbrains.annotations.NotNull()
    final ObservableEmitter<java.lang.Boolean> emitter) {
        // Re-emits the state whenever the matching events change
        final RealmChangeListener<RealmResults<CoreEvent>> listener = new RealmChangeListener<RealmResults<CoreEvent>>() {
            @java.lang.Override()
            public final void onChange(RealmResults<CoreEvent> updatedResults) {
                emitter.onNext(java.lang.Boolean.valueOf(checkStorageSpaceLow()));
            }
        };
        realm = LogbookManager.Companion.getInstance().getRealmInstance();
        query = realm.where(CoreEvent.class)
                .equalTo("type", CoreEvent.EventType.STORAGE_SPACE_LOW.getValue());
        results = query.findAll();
        results.addChangeListener(listener);
        // The first value is sent only while the subscriber is still live; later values come from
        // the listener.
        if (!emitter.isDisposed()) {
            emitter.onNext(java.lang.Boolean.valueOf(checkStorageSpaceLow()));
        }
        // If the subscriber is already disposed, RxJava runs this cancel at once, so the listener
        // and the Realm are still released.
        emitter.setCancellable(new Cancellable() {
            @java.lang.Override()
            public final void cancel() {
                results.removeChangeListener(listener);
                realm.close();
            }
        });
    }
}
