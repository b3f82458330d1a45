/*
 * Runs as the second completion step of logout, removing the offline directory first and then the
 * general cache through the shared CacheManager, logging before and after.
 */
package com.evsatro.cloudikefiles.core;

import com.evsatro.logging.Logger2;

import io.reactivex.functions.Action;

final class CacheDeleteAction implements Action {
    public final static CacheDeleteAction INSTANCE = new CacheDeleteAction();

    @Override
    public final void run() {
        Logger2.getLogger().d("FileMgr", "Deleting cache and offline files");
        FileManager.Companion.getCache().clearOfflineDir();
        FileManager.Companion.getCache().clearCache();
        Logger2.getLogger().d("FileMgr", "Cache and offline files deleted");
    }
}
