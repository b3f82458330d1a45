/*
 * Realm write transaction that deletes one CacheInfo row, which must come from the Realm it runs
 * on, as in both callers.
 */
package com.evsatro.cloudikefiles.core.cache;

import com.evsatro.cloudikefiles.core.model.CacheInfo;

import io.realm.Realm;

final class RemoveEntryTransaction implements Realm.Transaction {
    final CacheInfo $c;

    @Override
    public final void execute(Realm realm) {
        this.$c.deleteFromRealm();
    }

    RemoveEntryTransaction(CacheInfo cacheInfo) {
        this.$c = cacheInfo;
    }
}
