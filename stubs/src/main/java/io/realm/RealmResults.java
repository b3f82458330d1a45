/*
 * Stand-in for Realm's io.realm.RealmResults (see InMemoryStore): a live list that runs its query
 * again whenever the store was written since it last looked (and on every read during a write
 * transaction). Iteration goes over a snapshot, so rows may be changed or deleted in the loop.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Caches the query's rows and reruns the query only when the store's modification count has
 * changed since the last read, or while a write transaction is open; iterator, deleteAllFromRealm
 * and createSnapshot copy the rows first, so the copy is not affected by later writes.
 */
public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows;
    private long seen = -1;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    synchronized List<E> rows() {
        InMemoryStore store = realm.store;
        if (rows == null || seen != store.modCount || store.inTransaction()) {
            seen = store.modCount;
            rows = query.rows();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return rows().get(location);
    }

    @Override
    public int size() {
        realm.checkIfValid();
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        realm.checkIfValid();
        return new ArrayList<>(rows()).iterator();
    }

    public E first(E defaultValue) {
        realm.checkIfValid();
        List<E> rows = rows();
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    public RealmQuery<E> where() {
        realm.checkIfValid();
        return new RealmQuery<>(realm, query.clazz, this);
    }

    public boolean deleteAllFromRealm() {
        realm.checkIfValid();
        Realm.checkWrite(realm.store);
        List<E> rows = new ArrayList<>(rows());
        for (E row : rows) realm.store.remove(row);
        return !rows.isEmpty();
    }

    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        realm.checkIfValid();
        return new OrderedRealmCollectionSnapshot<>(new ArrayList<>(rows()));
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.checkIfValid();
        realm.store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.checkIfValid();
        realm.store.removeListener(this, listener);
    }
}
