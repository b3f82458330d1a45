/* Stand-in for Realm's io.realm.FieldAttribute (see InMemoryStore). */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
