/* Stand-in for Realm's io.realm.exceptions.RealmMigrationNeededException (see io.realm.InMemoryStore). */
package io.realm.exceptions;

/**
 * The path argument is dropped; Realm's exception keeps it for getPath.
 */
public final class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
