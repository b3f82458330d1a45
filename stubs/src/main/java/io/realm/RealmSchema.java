/* Stand-in for Realm's io.realm.RealmSchema (see InMemoryStore): the classes of a store by name. */
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    /** The schema of a class, or null when the store has no such class. */
    public synchronized RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public synchronized RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    synchronized void add(Class<?> modelClass) {
        if (classes.containsKey(modelClass.getSimpleName())) return;
        RealmObjectSchema schema = create(modelClass.getSimpleName());
        for (Field f : InMemoryStore.fields(modelClass)) schema.fields.put(f.getName(), f.getType());
    }
}
