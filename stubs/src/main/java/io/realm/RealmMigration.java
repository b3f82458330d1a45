/* Stand-in for Realm's io.realm.RealmMigration (see InMemoryStore). */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
