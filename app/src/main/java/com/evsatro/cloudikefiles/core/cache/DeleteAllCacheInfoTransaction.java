/*
 * Realm write transaction that deletes every CacheInfo row; clearCache runs it after removing the
 * cache folder from disk.
 */
package com.evsatro.cloudikefiles.core.cache;

import com.evsatro.cloudikefiles.core.model.CacheInfo;

import io.realm.Realm;

final class DeleteAllCacheInfoTransaction implements Realm.Transaction {
    public static final DeleteAllCacheInfoTransaction INSTANCE = new DeleteAllCacheInfoTransaction();

    @Override
    public final void execute(Realm realm) {
        realm.delete(CacheInfo.class);
    }
}
