/*
 * RxJava source that emits how many matching logbook events exist and re-emits the count whenever
 * they change. subscribe opens a Realm, queries it, attaches a change listener, pushes the current
 * count once and registers a cancel action that detaches the listener and closes the Realm. The
 * listener, the count helper and the cancel action all read the realm, query and results fields.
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

public final class NewEventsCountObserver implements ObservableOnSubscribe<java.lang.Integer> {
    private RealmResults<CoreEvent> results;
    private Realm realm;
    private RealmQuery<CoreEvent> query;
    
    /**
     * Re-runs the query rather than reading the results list; Realm returns a long, which is
     * narrowed here to int.
     */
    private final int countNewEvents() {
        return (int) query.count();
    }
    
    @java.lang.Override()
    public void subscribe(@org.jetbrains.annotations.NotNull()
    final ObservableEmitter<java.lang.Integer> emitter) {
        // Re-emits the count whenever the matching events change
        final RealmChangeListener<RealmResults<CoreEvent>> listener = new RealmChangeListener<RealmResults<CoreEvent>>() {
            @java.lang.Override()
            public final void onChange(RealmResults<CoreEvent> updatedResults) {
                emitter.onNext(java.lang.Integer.valueOf(countNewEvents()));
            }
        };
        realm = LogbookManager.Companion.getInstance().getRealmInstance();
        // New events other than low storage and expiring subscription; 2592000000 ms is 30 days
        query = realm.where(CoreEvent.class).equalTo("isNew", java.lang.Boolean.valueOf(true))
                .notEqualTo("type", CoreEvent.EventType.STORAGE_SPACE_LOW.getValue())
                .notEqualTo("type", CoreEvent.EventType.SUBSCRIPTION_EXPIRING.getValue()).greaterThan("createdAt", System.currentTimeMillis() - 2592000000L);
        // The time cutoff is computed once, so later counts keep that same lower bound rather than
        // a sliding window.
        results = query.findAll();
        results.addChangeListener(listener);
        if (!emitter.isDisposed()) {
            emitter.onNext(java.lang.Integer.valueOf(countNewEvents()));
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
