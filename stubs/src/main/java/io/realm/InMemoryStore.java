/*
 * Stand-in for Realm (io.realm:realm-android-library), whose native library does not load on a JVM:
 * the data of one Realm file, kept in memory per configuration name for the life of the process.
 * Objects are stored as they are (the managed copies); fields are read by reflection. A write
 * transaction holds the store's lock; a snapshot of every object's fields taken at its start is
 * restored on cancel and compared on commit to find what changed for the change listeners.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class InMemoryStore {
    private static final Map<String, InMemoryStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final String name;
    long schemaVersion = -1; // not versioned until a typed Realm or a migration sets it
    final RealmSchema schema = new RealmSchema();
    final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    /** Bumped on every write, so live results know when to query again. */
    long modCount;
    final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, List<Object>> tablesBefore;
    private Map<Object, Object[]> valuesBefore;
    private final List<Registration> registrations = new ArrayList<>();

    private InMemoryStore(String name) {
        this.name = name;
    }

    static synchronized InMemoryStore of(String name) {
        return STORES.computeIfAbsent(name, InMemoryStore::new);
    }

    // ---- fields by reflection ----

    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> list = FIELDS.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(clazz, list);
        }
        return list;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object get(Object obj, Field f) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object obj, Field f, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows a path such as "coreEvent.createdAt" through links; a null link gives null. */
    static Object valueAt(Object obj, String path) {
        Object value = obj;
        for (String part : path.split("\\.")) {
            if (value == null) return null;
            value = get(value, field(value.getClass(), part));
        }
        return value;
    }

    /** Throws for a field path that the class does not have, as a Realm query does. */
    static void checkPath(Class<?> clazz, String path) {
        for (String part : path.split("\\.")) clazz = field(clazz, part).getType();
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    // ---- rows ----

    synchronized List<Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    synchronized List<Object> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    synchronized boolean contains(Object obj) {
        List<Object> rows = tables.get(obj.getClass());
        if (rows == null) return false;
        for (Object o : rows) {
            if (o == obj) return true;
        }
        return false;
    }

    synchronized void insert(Object obj) {
        table(obj.getClass()).add(obj);
        if (obj instanceof RealmObject) ((RealmObject) obj).store = this;
        modCount++;
    }

    synchronized boolean remove(Object obj) {
        List<Object> rows = tables.get(obj.getClass());
        if (rows == null) return false;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == obj) {
                rows.remove(i);
                if (obj instanceof RealmObject) ((RealmObject) obj).deleted = true;
                modCount++;
                return true;
            }
        }
        return false;
    }

    synchronized void clear(Class<?> clazz) {
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            if (clazz != null && e.getKey() != clazz) continue;
            for (Object o : e.getValue()) {
                if (o instanceof RealmObject) ((RealmObject) o).deleted = true;
            }
            e.getValue().clear();
        }
        modCount++;
    }

    boolean inTransaction() {
        return writeLock.isLocked();
    }

    // ---- transactions ----

    void begin() {
        writeLock.lock();
        synchronized (this) {
            tablesBefore = new LinkedHashMap<>();
            valuesBefore = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
                tablesBefore.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (Object o : e.getValue()) valuesBefore.put(o, values(o));
            }
        }
    }

    void commit() {
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (this) {
            Map<Object, Boolean> now = new IdentityHashMap<>();
            for (List<Object> rows : tables.values()) {
                for (Object o : rows) {
                    now.put(o, Boolean.TRUE);
                    Object[] before = valuesBefore.get(o);
                    // The snapshot holds field values by reference, so an edit inside a list or
                    // other mutable value kept in a field is not seen as a change here, while
                    // Realm reports changes to list fields.
                    if (before == null || !java.util.Arrays.equals(before, values(o))) changed.add(o);
                }
            }
            for (Object o : valuesBefore.keySet()) {
                if (!now.containsKey(o)) {
                    changed.add(o);
                    if (o instanceof RealmObject) ((RealmObject) o).deleted = true;
                }
            }
            tablesBefore = null;
            valuesBefore = null;
            modCount++;
        }
        writeLock.unlock();
        if (!changed.isEmpty()) notifyListeners(changed);
    }

    void cancel() {
        synchronized (this) {
            for (List<Object> rows : tables.values()) {
                for (Object o : rows) {
                    if (!valuesBefore.containsKey(o) && o instanceof RealmObject) ((RealmObject) o).deleted = true;
                }
            }
            tables.clear();
            tables.putAll(tablesBefore);
            for (Map.Entry<Object, Object[]> e : valuesBefore.entrySet()) {
                List<Field> fields = fields(e.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) set(e.getKey(), fields.get(i), e.getValue()[i]);
                if (e.getKey() instanceof RealmObject) ((RealmObject) e.getKey()).deleted = false;
            }
            tablesBefore = null;
            valuesBefore = null;
            modCount++;
        }
        writeLock.unlock();
    }

    private static Object[] values(Object obj) {
        List<Field> fields = fields(obj.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) values[i] = get(obj, fields.get(i));
        return values;
    }

    // ---- change listeners (delivered on the Looper of the thread that added them) ----

    private static final class Registration {
        final Handler handler = new Handler(Looper.myLooper());
        final Object target; // RealmResults or a managed object
        final RealmChangeListener<Object> listener;
        List<Object> lastRows;

        @SuppressWarnings("unchecked")
        Registration(Object target, RealmChangeListener<?> listener) {
            this.target = target;
            this.listener = (RealmChangeListener<Object>) listener;
        }
    }

    static void checkLooper() {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
    }

    void addListener(Object target, RealmChangeListener<?> listener) {
        checkLooper();
        Registration r = new Registration(target, listener);
        if (target instanceof RealmResults) r.lastRows = new ArrayList<>(((RealmResults<?>) target).rows());
        synchronized (this) {
            registrations.add(r);
        }
    }

    synchronized void removeListener(Object target, RealmChangeListener<?> listener) {
        // A null listener removes every listener of the target here, while Realm's
        // removeChangeListener throws IllegalArgumentException for null.
        registrations.removeIf(r -> r.target == target && (listener == null || r.listener == listener));
    }

    synchronized void removeListenersOf(Realm realm) {
        registrations.removeIf(r -> r.target instanceof RealmResults && ((RealmResults<?>) r.target).realm == realm);
    }

    private void notifyListeners(Set<Object> changed) {
        List<Registration> all;
        synchronized (this) {
            all = new ArrayList<>(registrations);
        }
        List<Registration> due = new ArrayList<>();
        for (Registration r : all) {
            if (r.target instanceof RealmResults) {
                List<Object> rows = new ArrayList<>(((RealmResults<?>) r.target).rows());
                synchronized (r) {
                    boolean fire = !sameRows(rows, r.lastRows);
                    // A row counts as changed only through its own fields here; Realm also reports
                    // edits to objects linked from the rows.
                    for (Object o : rows) fire |= changed.contains(o);
                    r.lastRows = rows;
                    if (fire) due.add(r);
                }
            } else if (changed.contains(r.target)) {
                due.add(r);
            }
        }
        for (Registration r : due) {
            r.handler.post(() -> {
                synchronized (InMemoryStore.this) {
                    if (!registrations.contains(r)) return;
                }
                r.listener.onChange(r.target);
            });
        }
    }

    private static boolean sameRows(List<Object> a, List<Object> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) return false;
        }
        return true;
    }

    static boolean equalValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }
}
