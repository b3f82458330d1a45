/*
 * Adapts a Realm query into an RxJava Observable that emits Unit whenever the query's results
 * change. On subscribe it takes a Realm from the FileManager singleton, runs queryFun against it
 * and registers an FsChangeListener on the results. If emitInitial is set, it also emits once
 * straight away. Cancelling the subscription removes that listener and closes the Realm, so each
 * subscription owns the Realm it took.
 */
package com.evsatro.cloudikefiles.fs;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikefiles.core.FileManager;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class FsChangeObservable<T> implements ObservableOnSubscribe<Unit> {
    /**
     * Invoked once per subscription, with that subscription's Realm, to build the results that are
     * watched.
     */
    private final kotlin.jvm.functions.Function1<Realm, RealmResults<T>> queryFun;
    /**
     * When true, each subscriber receives one Unit immediately, before any change has happened.
     */
    private final boolean emitInitial;
    private Realm realm;
    private RealmResults<T> results;
    private FsChangeObservable.FsChangeListener<T> listener;
    public static final FsChangeObservable.Companion companion = new FsChangeObservable.Companion(null);

    public FsChangeObservable(kotlin.jvm.functions.Function1<? super Realm, ? extends RealmResults<T>> queryFun, boolean emitInitial) {
        Intrinsics.checkNotNullParameter(queryFun, "queryFun");

        this.queryFun = (kotlin.jvm.functions.Function1) queryFun;
        this.emitInitial = emitInitial;
    }

    public FsChangeObservable(kotlin.jvm.functions.Function1<? super Realm, ? extends RealmResults<T>> queryFun) {
        this(queryFun, false);
    }

    // Applies the default value for emitInitial when flagged in mask.
    public FsChangeObservable(kotlin.jvm.functions.Function1 queryFun, boolean emitInitial, int mask, DefaultConstructorMarker marker) {
        // Bit 2 defaults emitInitial to false.
        this(queryFun, (mask & 2) != 0 ? false : emitInitial);
    }

    @Override
    public void subscribe(ObservableEmitter<Unit> emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        Realm realmInstance = FileManager.Companion.getInstance().getRealm();
        this.realm = realmInstance;
        kotlin.jvm.functions.Function1 query = this.queryFun;
        // A null Realm from FileManager makes subscribe throw Kotlin's uninitialized-property
        // exception before the query runs.
        if(realmInstance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("realm");
        }

        this.results = (RealmResults) query.invoke(realmInstance);
        this.listener = new FsChangeObservable.FsChangeListener<T>(emitter);
        RealmResults resultList = this.results;
        if(resultList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("results");
        }

        FsChangeObservable.FsChangeListener changeListener = this.listener;
        if(changeListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listener");
        }

        resultList.addChangeListener((RealmChangeListener) changeListener);
        if(this.emitInitial) {
            emitter.onNext(Unit.INSTANCE);
        }

        // The cancellable captures these locals instead of reading the fields. A later subscribe
        // that overwrites the fields therefore cannot make it detach another subscription's
        // listener or close another subscription's Realm.
        final RealmResults subscribedResults = resultList;
        final FsChangeObservable.FsChangeListener subscribedListener = changeListener;
        emitter.setCancellable((Cancellable) (new Cancellable() {
            @Override
            public final void cancel() {
                RealmResults resultList = subscribedResults;
                if(resultList == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("results");
                }

                FsChangeObservable.FsChangeListener changeListener = subscribedListener;
                if(changeListener == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("listener");
                }

                // The listener is removed before the Realm is closed, because removing it
                // afterwards would touch results of a closed Realm. Realm instances are confined
                // to the thread that opened them, so this cancellation has to run on the
                // subscribing thread.
                resultList.removeChangeListener((RealmChangeListener) changeListener);
                Realm openRealm = realmInstance;
                if(openRealm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("realm");
                }

                openRealm.close();
            }
        }));

    }

    /**
     * Forwards every Realm change notification as a Unit and does not pass the results on.
     */
    public static final class FsChangeListener<T> implements RealmChangeListener<RealmResults<T>> {
        private final ObservableEmitter<Unit> emitter;

        public FsChangeListener(ObservableEmitter<Unit> emitter) {
            Intrinsics.checkNotNullParameter(emitter, "emitter");
            this.emitter = emitter;
        }

        @Override
        public void onChange(RealmResults<T> modelList) {
            Intrinsics.checkNotNullParameter(modelList, "modelList");
            // After disposal a change is only logged and dropped, so no onNext reaches a disposed
            // emitter.
            if(this.emitter.isDisposed()) {
                Logger.getLogger().d("FsChangeObservable", "Emitter is disposed");
            } else {
                this.emitter.onNext(Unit.INSTANCE);
            }

        }
    }

    /**
     * Has no members; it exists only to back the static companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
