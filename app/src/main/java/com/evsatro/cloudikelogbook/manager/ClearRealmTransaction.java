/*
 * Realm transaction that deletes every object in the realm it runs in; one stateless instance is
 * shared.
 */
package com.evsatro.cloudikelogbook.manager;

import io.realm.Realm;

final class ClearRealmTransaction implements Realm.Transaction {
    public static final ClearRealmTransaction INSTANCE = new ClearRealmTransaction();

    ClearRealmTransaction() {
    }

    @Override
    public final void execute(Realm transactionRealm) {
        transactionRealm.deleteAll();
    }
}
