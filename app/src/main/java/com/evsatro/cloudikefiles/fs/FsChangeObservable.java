package com.evsatro.cloudikefiles.fs;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikefiles.core.FileManager;

import io.reactivex.o;
import io.reactivex.p;
import io.realm.au;
import io.realm.aw;
import io.realm.bf;

import kotlin.e.b.g;
import kotlin.e.b.k;
import kotlin.s;

/**
 * Emits the same value on every change notification from the query results, so subscribers learn
 * only that something changed.
 */
public final class FsChangeObservable<T> implements p<s> {
    private final kotlin.e.a.b_2<au, bf<T>> queryFun;
    private final boolean emitInitial;
    private au realm;
    private bf<T> results;
    private FsChangeObservable.FsChangeListener<T> listener;
    public static final FsChangeObservable.Companion companion = new FsChangeObservable.Companion(null);

    public FsChangeObservable(kotlin.e.a.b_2<? super au, ? extends bf<T>> queryFun, boolean emitInitial) {
        k.d(queryFun, "queryFun");

        this.queryFun = (kotlin.e.a.b_2) queryFun;
        this.emitInitial = emitInitial;
    }

    // Applies the default value for emitInitial when flagged in mask.
    public FsChangeObservable(kotlin.e.a.b_2 queryFun, boolean emitInitial, int mask, g marker) {
        // Only bit 2 is checked; it defaults emitInitial to false. queryFun is always taken as
        // given.
        this(queryFun, (mask & 2) != 0 ? false : emitInitial);
    }

    @Override
    public void a(o<s> emitter) {
        k.d(emitter, "emitter");
        // Each subscription fetches its own instance and stores it, so that disposal closes the
        // same one the query ran against.
        au realmInstance = FileManager.Companion.getInstance().getRealm();
        this.realm = realmInstance;
        kotlin.e.a.b_2 query = this.queryFun;
        if(realmInstance == null) {
            k.b("realm");
        }

        this.results = (bf) query.invoke(realmInstance);
        this.listener = new FsChangeObservable.FsChangeListener<T>(emitter);
        bf resultList = this.results;
        if(resultList == null) {
            k.b("results");
        }

        FsChangeObservable.FsChangeListener changeListener = this.listener;
        if(changeListener == null) {
            k.b("listener");
        }

        // The listener is attached before the optional first emission. With emitInitial, a
        // subscriber gets one signal immediately, before any change.
        resultList.a((aw) changeListener);
        if(this.emitInitial) {
            emitter.a(s.a);
        }

        // On disposal, the listener is removed from the same results it was added to, and only
        // then is the instance closed.
        emitter.a((io.reactivex.c.f) (new io.reactivex.c.f() {
            @Override
            public final void b() {
                bf resultList = FsChangeObservable.this.results;
                if(resultList == null) {
                    k.b("results");
                }

                FsChangeObservable.FsChangeListener changeListener = FsChangeObservable.this.listener;
                if(changeListener == null) {
                    k.b("listener");
                }

                resultList.b((aw) changeListener);
                au openRealm = FsChangeObservable.this.realm;
                if(openRealm == null) {
                    k.b("realm");
                }

                openRealm.close();
            }
        }));

    }

    public static final class FsChangeListener<T> implements aw<bf<T>> {
        private final o<s> emitter;

        public FsChangeListener(o<s> emitter) {
            k.d(emitter, "emitter");
            this.emitter = emitter;
        }

        @Override
        public void a(bf<T> modelList) {
            k.d(modelList, "modelList");
            // Notifications can still arrive after disposal. They are logged and dropped rather
            // than emitted.
            if(this.emitter.E_()) {
                Logger.getLogger().d("FsChangeObservable", "Emitter is disposed");
            } else {
                this.emitter.a(s.a);
            }

        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g marker) {
            this();
        }

    }
}
