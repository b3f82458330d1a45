/*
 * Stand-in for Realm's io.realm.Realm (see InMemoryStore): one instance per thread and
 * configuration, counted by getInstance and close as Realm does.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Realm implements Closeable {
    static Context applicationContext;
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = ThreadLocal.withInitial(HashMap::new);

    final RealmConfiguration configuration;
    final InMemoryStore store;
    private final Thread thread = Thread.currentThread();
    private int references;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    Realm(RealmConfiguration configuration, InMemoryStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> open = INSTANCES.get();
        Realm realm = open.get(configuration.name);
        // A cached instance is returned for any configuration with the same name, so a second
        // configuration's version, migration and modules are ignored; Realm throws when two
        // different configurations open the same file.
        if (realm == null) {
            realm = new Realm(configuration, configuration.open());
            open.put(configuration.name, realm);
        }
        realm.references++;
        return realm;
    }

    void checkIfValid() {
        if (references <= 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    static void checkWrite(InMemoryStore store) {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.name);
        }
        store.begin();
        inTransaction = true;
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            inTransaction = false;
            store.cancel();
            throw e;
        }
        inTransaction = false;
        store.commit();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        configuration.checkInSchema(clazz);
        return new RealmQuery<>(this, clazz, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIfValid();
        checkWrite(store);
        configuration.checkInSchema(clazz);
        // Realm refuses this call for a class with a @PrimaryKey field and asks for the key value;
        // here such an object is made with the field's default value.
        E object = InMemoryStore.newInstance(clazz);
        store.insert(object);
        return object;
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        checkWrite(store);
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        // An object whose primary key value is already stored becomes a second row here, where
        // Realm throws RealmPrimaryKeyConstraintException.
        return copyIn(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        checkWrite(store);
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field key = InMemoryStore.primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        if (isManagedHere(object)) return object;
        Object keyValue = InMemoryStore.get(object, key);
        for (Object row : store.rows(object.getClass())) {
            if (InMemoryStore.equalValues(InMemoryStore.get(row, key), keyValue)) {
                Map<Object, Object> copies = new IdentityHashMap<>();
                copies.put(object, row);
                copyFields(object, row, copies);
                @SuppressWarnings("unchecked") E existing = (E) row;
                return existing;
            }
        }
        return copyIn(object, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    /** A detached copy of a managed object, with its links copied too. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkIfValid();
        if (!(object instanceof RealmObject) || !((RealmObject) object).isManaged() || !((RealmObject) object).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return copyOut(object, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        checkWrite(store);
        configuration.checkInSchema(clazz);
        store.clear(clazz);
    }

    public void deleteAll() {
        checkIfValid();
        checkWrite(store);
        store.clear(null);
    }

    /** The store is shared by all instances, so every instance always sees the latest data. */
    public void refresh() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    public boolean isClosed() {
        return references <= 0;
    }

    @Override
    public void close() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (references <= 0) return;
        if (--references == 0) {
            if (inTransaction) {
                inTransaction = false;
                store.cancel();
            }
            store.removeListenersOf(this);
            INSTANCES.get().remove(configuration.name);
        }
    }

    private boolean isManagedHere(Object object) {
        return object instanceof RealmObject && ((RealmObject) object).store == store && !((RealmObject) object).deleted;
    }

    @SuppressWarnings("unchecked")
    private <E> E copyIn(E object, Map<Object, Object> copies) {
        if (isManagedHere(object)) return object;
        Object done = copies.get(object);
        if (done != null) return (E) done;
        configuration.checkInSchema(object.getClass());
        E copy = (E) InMemoryStore.newInstance(object.getClass());
        copies.put(object, copy);
        copyFields(object, copy, copies);
        store.insert(copy);
        return copy;
    }

    private void copyFields(Object from, Object to, Map<Object, Object> copies) {
        for (Field f : InMemoryStore.fields(from.getClass())) {
            Object value = InMemoryStore.get(from, f);
            // Only a field holding a single model object is copied in, and always as a new row
            // even when its primary key matches a stored one, whereas Realm updates it under
            // copyToRealmOrUpdate; a list field keeps the very same list, so its elements are not
            // added to the store as Realm adds them.
            if (value instanceof RealmModel) value = copyIn(value, copies);
            InMemoryStore.set(to, f, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOut(E object, Map<Object, Object> copies) {
        Object done = copies.get(object);
        if (done != null) return (E) done;
        E copy = (E) InMemoryStore.newInstance(object.getClass());
        copies.put(object, copy);
        for (Field f : InMemoryStore.fields(object.getClass())) {
            Object value = InMemoryStore.get(object, f);
            if (value instanceof RealmModel) value = copyOut(value, copies);
            InMemoryStore.set(copy, f, value);
        }
        return copy;
    }

    List<Object> rows(Class<?> clazz) {
        return store.rows(clazz);
    }
}
