/*
 * Keeps the app's cache and offline folders under the primary external files directory, and keeps
 * the Realm CacheInfo records in step with the cache folder. Every path helper builds on
 * getExternalRoot, which throws an IOException when that directory is not mounted. invalidate
 * removes one cached file and its record. clearCache wipes the folder and then every record.
 * startOldCacheCleanup hands age-based pruning to OldCacheCleaner on a new thread. Each method
 * fetches its own Realm and closes it before returning.
 */
package com.evsatro.cloudikefiles.core.cache;

import androidx.core.content.ContextCompat;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.CacheInfo;
import com.evsatro.cloudikefiles.fs.FileSizeUtils;
import com.evsatro.logging.Logger2;

import io.realm.Realm;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

public final class CacheManager {
    public static final Companion Companion = new Companion(null);

    public final String getCachePath() {
        return getCachePath(true);
    }

    /** Drops the cached copy of a remote path (its record and file), so the next preview fetches it again. */
    public final void invalidate(String path) {
        try (Realm realm = FileManager.Companion.getInstance().getRealm()) {
            CacheInfo info = realm.where(CacheInfo.class).equalTo("path", path).findFirst();
            if (info != null) {
                // The file name is the last segment of the remote path, placed inside the record's
                // folder; OldCacheCleaner builds the same name. A failed delete is ignored, and
                // the record is still removed.
                new File(info.getCachePath(), new File(path).getName()).delete();
                realm.executeTransaction(new RemoveEntryTransaction(info));
            }
        }
    }

    /**
     * Example: with a root of /a/files this yields /a/files/cache/ with the slash or
     * /a/files/cache without it. Unlike ensureCacheDir, it does not create the folder.
     */
    public final String getCachePath(boolean withTrailingSlash) {
        String path = getExternalRoot(true) + "cache";
        return withTrailingSlash ? path + File.separatorChar : path;
    }

    public static String ensureCacheDir$default(CacheManager cacheManager, boolean withTrailingSlash, int i, Object obj) {
        boolean withTrailingSlash2 = withTrailingSlash;
        // Bit 0 of the mask marks the flag as omitted, and then the trailing slash is added.
        if ((i & 1) != 0) {
            withTrailingSlash2 = true;
        }
        return cacheManager.ensureCacheDir(withTrailingSlash2);
    }

    public final String ensureCacheDir(boolean withTrailingSlash) {
        String path = getExternalRoot(true) + "cache";
        File file = new File(path);
        // mkdir creates only the last level of the path, and its boolean result is not checked.
        if (!file.exists()) {
            file.mkdir();
        }
        return withTrailingSlash ? path + File.separatorChar : path;
    }

    public final String getOfflinePath(boolean withTrailingSlash) {
        String path = getExternalRoot(true) + "offline";
        return withTrailingSlash ? path + File.separatorChar : path;
    }

    // Path of the app's primary external files directory.
    private final String getExternalRoot(boolean withTrailingSlash) {
        File[] dirs = ContextCompat.getExternalFilesDirs(FileManager.Companion.getContext(), null);
        // Index 0 is the primary storage volume. Its entry is null when that volume is
        // unavailable.
        File file = dirs[0];
        if (file == null) {
            // sneakyThrow lets the checked IOException leave this method without a throws clause,
            // so every path helper can fail with it unannounced.
            throw sneakyThrow(new IOException("Failed to mount external files directory. Please make sure your device is not connected to any external device. If this is not the case try to reboot your device to eliminate this problem."));
        }
        String path = file.getAbsolutePath();
        if (withTrailingSlash) {
            return path + File.separatorChar;
        }
        Intrinsics.checkNotNullExpressionValue(path, "path");
        return path;
    }

    public final void clearCache() {
        String path = getCachePath(false);
        Logger2.getLogger().info("CacheMgr", "Deleting cache dir: " + path);
        // The folder is deleted before the records. A false result, meaning some file could not be
        // deleted, is only logged, and every record is still dropped.
        boolean deleted = FilesKt.deleteRecursively(new File(path));
        Logger2.getLogger().info("CacheMgr", "Cache dir deleted: " + path + "; result: " + deleted);
        Realm realm = FileManager.Companion.getInstance().getRealm();
        Closeable closeable = realm;
        Throwable cause = null;
        try {
            Realm it = (Realm) closeable;
            it.executeTransaction((Realm.Transaction) DeleteAllCacheInfoTransaction.INSTANCE);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            // On failure the Realm is closed with any close error added to the exception as
            // suppressed, and the exception is rethrown. On success the Realm is closed below.
            CloseableKt.closeFinally(closeable, e);
            throw e;
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    public final long getCacheSize() {
        String path = getCachePath(false);
        long size = FileSizeUtils.calculateSize(FileSizeUtils.INSTANCE, new File(path), null, 2, null);
        Logger2.getLogger().verbose("CacheMgr", "Calculated cache size " + size);
        return size;
    }

    public final void clearOfflineDir() {
        String path = getOfflinePath(false);
        Logger2.getLogger().info("CacheMgr", "Deleting offline dir: " + path);
        boolean deleted = FilesKt.deleteRecursively(new File(path));
        Logger2.getLogger().info("CacheMgr", "Offline dir deleted: " + path + "; result: " + deleted);
    }

    public final void startOldCacheCleanup() {
        // Returns at once and gives no signal when pruning ends.
        new Thread(OldCacheCleaner.INSTANCE).start();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the Throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write throw in front of
        // the call.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker gVar) {
            this();
        }
    }
}
