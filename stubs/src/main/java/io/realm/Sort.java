/* Stand-in for Realm's io.realm.Sort (see InMemoryStore). */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
