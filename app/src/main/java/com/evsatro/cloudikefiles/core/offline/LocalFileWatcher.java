/*
 * Keeps one file observer per local path of offline items and turns writes to those files into
 * sync requests. startObservers builds observers for every local path stored as a SyncItem in the
 * Realm, and stopObservers stops and drops them all. Single paths are added, removed or paused
 * through startWatching, stopWatching and setObserverActive. All of them share the observers map
 * and touch it only while holding its lock, so observer creation and teardown can come from
 * several threads.
 */
package com.evsatro.cloudikefiles.core.offline;

import android.os.FileObserver;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.logging.Logger2;

import io.realm.Realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LocalFileWatcher {
    /**
     * Companion holder with no members.
     */
    public static final LocalFileWatcherCompanion companion = new LocalFileWatcherCompanion(null);
    /**
     * Maps each local path to its running observer; one entry per path, and a replaced entry is
     * stopped so no two observers watch one path.
     */
    private final HashMap<String, LocalDirectoryObserver> observers = new HashMap<>();

    public final void startWatching(String localPath) {
        Intrinsics.checkNotNullParameter(localPath, "localPath");
        Logger2.getLogger().debug("LocalWatch", "Adding observer. localPath: '" + localPath + '\'');
        // Any observer already on this path is stopped and removed first, so a repeat call
        // restarts watching instead of adding a second observer.
        if (removeObserver(localPath)) {
            Logger2.getLogger().warn("LocalWatch", "Existing observer was found and removed");
        }
        // A new observer starts active, so writes trigger syncs until setObserverActive turns it
        // off.
        LocalDirectoryObserver localDirectoryObserver = new LocalDirectoryObserver(localPath);
        // The map update, the stop of any replaced observer and startWatching all run under the lock.
        synchronized (this.observers) {
            // A put can still return an observer if another thread added one for this path between
            // removeObserver and the lock.
            LocalDirectoryObserver previous = this.observers.put(localPath, localDirectoryObserver);
            if (previous != null) {
                previous.stopWatching();
            }
            localDirectoryObserver.startWatching();
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void stopWatching(String localPath) {
        Intrinsics.checkNotNullParameter(localPath, "localPath");
        Logger2.getLogger().debug("LocalWatch", "Removing observer. localPath: '" + localPath + '\'');
        // Stopping a path with no observer only logs a warning.
        if (!removeObserver(localPath)) {
            Logger2.getLogger().warn("LocalWatch", "Observer for localPath '" + localPath + "' not found");
        }
    }

    public final void setObserverActive(String localPath, boolean active) {
        Intrinsics.checkNotNullParameter(localPath, "localPath");
        // Pausing keeps the observer in the map, so resuming needs no new observer.
        synchronized (this.observers) {
            LocalDirectoryObserver localDirectoryObserver = (LocalDirectoryObserver) this.observers.get(localPath);
            if (localDirectoryObserver != null) {
                localDirectoryObserver.setActive(active);
                return;
            } else {
                // An unknown path is logged; once its file is there (after its first download) it
                // gets its observer.
                Integer.valueOf(Logger2.getLogger().error("LocalWatch", "Observer not found for " + localPath));
                if (!active || !new java.io.File(localPath).exists()) return;
            }
        }
        // Runs after the lock is released, and startWatching takes the lock itself.
        startWatching(localPath);
    }

    private final boolean removeObserver(String localPath) {
        // Stops the observer before removing its entry; the result tells callers whether one
        // existed.
        synchronized (this.observers) {
            LocalDirectoryObserver localDirectoryObserver = (LocalDirectoryObserver) this.observers.get(localPath);
            if (localDirectoryObserver != null) {
                Logger2.getLogger().debug("LocalWatch", "Stopping observer for localPath: '" + localPath + '\'');
                localDirectoryObserver.stopWatching();
                this.observers.remove(localPath);
                return true;
            }
            return false;
        }
    }

    public final void startObservers() {
        Logger2.getLogger().info("LocalWatch", "Creating local observers for the first time");
        // The Realm is closed by closeFinally on either path, so only the plain list of paths
        // survives the block.
        Closeable realm = (Closeable) FileManager.Companion.getInstance().getRealm();
        Throwable primaryException = null;
        List<String> fileOfflineModels2;
        try {
            Iterable findAll = ((Realm) realm).where(SyncItem.class).findAll();
            Intrinsics.checkNotNullExpressionValue(findAll, "realm.where(FileOfflineM…el::class.java).findAll()");
            Iterable iterable = findAll;
            Collection arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
            // Copies each item's local path so no Realm object is used after the Realm closes.
            for (SyncItem fileOfflineModels : (Iterable<SyncItem>) iterable) {
                arrayList.add(fileOfflineModels.getLocalPath());
            }
            fileOfflineModels2 = (List) arrayList;
        } catch (Throwable th) {
            try {
                // The failure is rethrown after the finally block closes the Realm with it as the
                // primary exception.
                throw th;
            } finally {
                CloseableKt.closeFinally(realm, th);
            }
        }
        // Success path: the Realm closes with no primary exception.
        CloseableKt.closeFinally(realm, primaryException);
        synchronized (this.observers) {
            // Creates one observer per stored path, stopping any observer already in the map for
            // that path; paths that are in the map but not stored are left running.
            for (String str : fileOfflineModels2) {
                LocalDirectoryObserver localDirectoryObserver = new LocalDirectoryObserver(str);
                LocalDirectoryObserver previous = this.observers.put(str, localDirectoryObserver);
                if (previous != null) {
                    previous.stopWatching();
                }
                localDirectoryObserver.startWatching();
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void stopObservers() {
        Logger2.getLogger().info("LocalWatch", "Destroying local observers");
        synchronized (this.observers) {
            // Stops each observer before clearing, so no observer keeps sending events once it is
            // gone from the map.
            for (Map.Entry value : this.observers.entrySet()) {
                ((LocalDirectoryObserver) value.getValue()).stopWatching();
            }
            this.observers.clear();
            Unit unit = Unit.INSTANCE;
        }
    }

    public static final class LocalFileWatcherCompanion {
        private LocalFileWatcherCompanion() {}

        public LocalFileWatcherCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * FileObserver for one path with event mask 8. Only an active observer asks for a sync.
     */
    private static final class LocalDirectoryObserver extends FileObserver {
        /**
         * Volatile because setActive and onEvent can run on different threads, and onEvent must
         * see the latest value.
         */
        private volatile boolean active = true;
        private final String localPath;

        public LocalDirectoryObserver(String localPath) {
            // The path is handed to FileObserver before the null check runs.
            super(localPath, 8);
            Intrinsics.checkNotNullParameter(localPath, "localPath");
            this.localPath = localPath;
        }

        public final void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void onEvent(int event, String path) {
            // A write while active asks for a sync of the item; an inactive observer only logs.
            if (this.active) {
                Logger2.getLogger().debug("LocalWatch", "File modification detected: '" + path + '\'');
                // The sync is queued for the watched localPath, not the event's path argument.
                FileManager.Companion.getOffline().enqueueLocalFile(this.localPath);
                return;
            }
            Logger2.getLogger().debug("LocalWatch", "File modification detected but observer is inactive: '" + path + '\'');
        }
    }

}
