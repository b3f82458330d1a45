/*
 * Stand-in for Realm's io.realm.DynamicRealm (see InMemoryStore): a schema-less view of a store,
 * used to read the stored schema version and to run migrations.
 */
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {
    private final InMemoryStore store;
    private boolean closed;

    DynamicRealm(InMemoryStore store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(InMemoryStore.of(configuration.name));
    }

    /** -1 for a store that no typed Realm has opened yet, as Realm answers for a new file. */
    public long getVersion() {
        checkIfValid();
        return store.schemaVersion;
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return store.schema;
    }

    private void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
