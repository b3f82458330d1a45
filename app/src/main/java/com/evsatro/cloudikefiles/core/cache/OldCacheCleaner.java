/*
 * Runs on its own thread, started by CacheManager.startOldCacheCleanup, and walks every CacheInfo
 * record, rebuilding each cached file's location from it. It deletes old files, plus their folder
 * when that becomes empty, and removes their records through RemoveEntryTransaction. Records whose
 * file no longer exists are removed too. The Realm is fetched inside run, on the worker thread,
 * and closed at the end.
 */
package com.evsatro.cloudikefiles.core.cache;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.CacheInfo;
import com.evsatro.logging.Logger2;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Closeable;
import java.io.File;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.io.CloseableKt;

// Deletes cached files not modified for 30 days and drops their cache entries.
final class OldCacheCleaner implements Runnable {
    public static final OldCacheCleaner INSTANCE = new OldCacheCleaner();

    @Override
    public final void run() {
        long currentTime = System.currentTimeMillis();
        Logger2.getLogger().info("CacheMgr", "Deleting old cache files; current time: " + currentTime);
        Realm realm = FileManager.Companion.getInstance().getRealm();
        Closeable closeable = realm;
        Throwable cause = null;
        try {
            Realm instance = (Realm) closeable;
            RealmResults cachedEntries = instance.where(CacheInfo.class).findAll();
            int deletedCount = 0;
            if (cachedEntries != null) {
                Iterator<CacheInfo> it = cachedEntries.iterator();
                while (it.hasNext()) {
                    CacheInfo c = it.next();
                    // The file name is the text after the last separator of the remote path, or
                    // the whole path when it has none. For example, remote path /docs/a.pdf with
                    // folder /c/x gives /c/x/a.pdf.
                    String path = c.getCachePath() + File.separator + kotlin.text.StringsKt.substringAfterLast(c.getPath(), File.separator, c.getPath());
                    File file = new File(path);
                    if (file.exists()) {
                        long lastModified = file.lastModified();
                        // 2592000000 ms = 30 days; entries of newer files are kept
                        if (lastModified != 0 && lastModified < currentTime - 2592000000L) {
                            Logger2.getLogger().debug("CacheMgr", "Deleting file '" + file.getAbsolutePath() + "'; lastModified: " + lastModified);
                            file.delete();
                            deletedCount++;
                            File parentFile = file.getParentFile();
                            // Only the immediate folder is removed, and only when list() shows it
                            // empty. list() returns null on an error, which leaves the folder in
                            // place.
                            if (parentFile != null) {
                                String[] list = parentFile.list();
                                if (list != null && list.length == 0) {
                                    Logger2.getLogger().debug("CacheMgr", "Deleting parent directory " + parentFile.getAbsolutePath());
                                    parentFile.delete();
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                    // Reached both for deleted old files and for records whose file is missing.
                    // Each removal is its own transaction, and deletedCount counts only the files
                    // deleted.
                    instance.executeTransaction(new RemoveEntryTransaction(c));
                }
            }
            Logger2.getLogger().info("CacheMgr", "Old cache files deleted: " + deletedCount);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            CloseableKt.closeFinally(closeable, e);
            throw e;
        }
        CloseableKt.closeFinally(closeable, cause);
    }
}
