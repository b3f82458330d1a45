/*
 * Stand-in for Realm's io.realm.RealmObject (see InMemoryStore). A managed object is the stored
 * object itself; it knows its store and whether it was deleted.
 */
package io.realm;

/**
 * Realm throws on access from another thread and makes objects invalid once their Realm closes;
 * here fields stay readable from any thread and isValid ignores closing.
 */
public abstract class RealmObject implements RealmModel {
    transient InMemoryStore store;
    transient boolean deleted;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (deleted) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        Realm.checkWrite(store);
        store.remove(this);
    }

    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final boolean isManaged() {
        return store != null;
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Only RealmObjects managed by Realm can be observed.");
        }
        store.addListener(this, listener);
    }

    public final void removeChangeListener(RealmChangeListener listener) {
        if (store != null) store.removeListener(this, listener);
    }
}
