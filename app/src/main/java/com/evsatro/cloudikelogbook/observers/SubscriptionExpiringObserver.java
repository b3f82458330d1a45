/*
 * RxJava source that emits whether any logbook event of the expiring-subscription type is stored,
 * and re-emits on each change to those events. subscribe opens a Realm, builds the query, attaches
 * the listener, sends the current state once and registers a cancel action that removes the
 * listener and closes the Realm.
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

public final class SubscriptionExpiringObserver implements ObservableOnSubscribe<java.lang.Boolean> {
    private RealmResults<CoreEvent> results;
    private Realm realm;
    private RealmQuery<CoreEvent> query;
    
    /**
     * Counts the rows again on each call; one or more matching events give true, none gives false.
     */
    private final boolean checkSubscriptionExpiring() {
        return query.count() > 0L;
    }
    
    @java.lang.Override()
    public void subscribe(@org.jetbrains.annotations.NotNull()
    final ObservableEmitter<java.lang.Boolean> emitter) {
        // Re-emits the state whenever the matching events change
        final RealmChangeListener<RealmResults<CoreEvent>> listener = new RealmChangeListener<RealmResults<CoreEvent>>() {
            @java.lang.Override()
            public final void onChange(RealmResults<CoreEvent> updatedResults) {
                emitter.onNext(java.lang.Boolean.valueOf(checkSubscriptionExpiring()));
            }
        };
        realm = LogbookManager.Companion.getInstance().getRealmInstance();
        // Matches on the type value alone, with no age or isNew filter, so an old event still
        // keeps the state true.
        query = realm.where(CoreEvent.class)
                .equalTo("type", CoreEvent.EventType.SUBSCRIPTION_EXPIRING.getValue());
        results = query.findAll();
        results.addChangeListener(listener);
        if (!emitter.isDisposed()) {
            emitter.onNext(java.lang.Boolean.valueOf(checkSubscriptionExpiring()));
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
