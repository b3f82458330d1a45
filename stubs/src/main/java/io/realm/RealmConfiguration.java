/*
 * Stand-in for Realm's io.realm.RealmConfiguration (see InMemoryStore). Opening a typed Realm
 * checks the stored schema version as Realm does: a new store takes the configured version, an
 * older one is migrated, or wiped when deleteRealmIfMigrationNeeded was set.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.LinkedHashSet;
import java.util.Set;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final boolean deleteRealmIfMigrationNeeded;
    /** Model classes from the modules; null means every model class (Realm's default module). */
    final Set<Class<?>> classes;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
        this.classes = builder.classes;
    }

    void checkInSchema(Class<?> clazz) {
        if (classes != null && !classes.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm.");
        }
    }

    /** The store for a typed Realm, at this configuration's schema version. */
    InMemoryStore open() {
        InMemoryStore store = InMemoryStore.of(name);
        synchronized (store) {
            if (store.schemaVersion > schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + schemaVersion + " is less than last set version " + store.schemaVersion + ".");
            }
            // Only version numbers are compared, so a model class changed without a version bump
            // opens here; Realm compares the schema itself and throws
            // RealmMigrationNeededException for such a change.
            if (store.schemaVersion >= 0 && store.schemaVersion < schemaVersion) {
                if (migration != null) {
                    // Realm runs the migration inside a write transaction and then checks the
                    // result against the model classes; here the DynamicRealm has no transaction
                    // and nothing is checked afterwards.
                    migration.migrate(new DynamicRealm(store), store.schemaVersion, schemaVersion);
                } else if (deleteRealmIfMigrationNeeded) {
                    store.clear(null);
                } else {
                    throw new RealmMigrationNeededException(name, "Migration is required due to the schema version going from " + store.schemaVersion + " to " + schemaVersion + ".");
                }
            }
            store.schemaVersion = schemaVersion;
            if (classes != null) {
                for (Class<?> c : classes) store.schema.add(c);
            }
        }
        return store;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;
        private Set<Class<?>> classes;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            classes = new LinkedHashSet<>();
            addModule(baseModule);
            for (Object module : additionalModules) addModule(module);
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module.getClass().getCanonicalName() + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            for (Class<?> c : annotation.classes()) classes.add(c);
        }

        public RealmConfiguration build() {
            if (migration != null && deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Realm cannot clear its schema when previously configured to use a migration.");
            }
            return new RealmConfiguration(this);
        }
    }
}
