/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy (see io.realm.InMemoryStore). The
 * stand-in stores plain model objects, so no class implements it; the models only test for it.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
