/*
 * Keeps an in-memory table of remote paths with an on/off watching flag for each, and only logs
 * when a flag changes. initialize reads every SyncItem from the Realm database, collects their
 * remote paths, and rebuilds the table with each path marked as watched. startObserving and
 * stopObserving set the flag for a single path. destroy empties the table. Every read or change of
 * the table happens while holding the lock on the map itself.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.logging.Logger2;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class RemoteWatchRegistry {
    public static final Companion Companion = new Companion(null);
    /**
     * Keyed by remote path. stopObserving keeps an entry with its flag off, and only initialize or
     * destroy remove entries.
     */
    private final HashMap<String, WatchStatus> watchers = new HashMap();

    /**
     * A mutable holder, so a path's flag can be flipped in place without replacing its map entry.
     */
    private static final class WatchStatus {
        private boolean isWatching;

        public WatchStatus() {
            this(false, 1, null);
        }

        public WatchStatus(boolean watching) {
            this.isWatching = watching;
        }

        /**
         * Bit 0 of i means "use the default": with i = 1, z is ignored and the flag starts false,
         * so (true, 1, null) gives a status that is not watching.
         */
        public WatchStatus(boolean z, int i, DefaultConstructorMarker marker) {
            this((i & 1) != 0 ? false : z);
        }

        public final void setWatching(boolean watching) {
            this.isWatching = watching;
        }

        @Override
        public String toString() {
            return "WatchStatus(isWatching=" + this.isWatching + ')';
        }

        @Override
        public int hashCode() {
            // Gives 1 when watching and 0 otherwise, which matches equals comparing only the flag.
            boolean z = this.isWatching;
            if (z) {
                return 1;
            }
            return z ? 1 : 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj instanceof WatchStatus) && this.isWatching == ((WatchStatus) obj).isWatching) {
                return true;
            }
            return false;
        }
    }

    /**
     * A missing path first gets a fresh entry with the flag off, and the flag is then set to true.
     * Calling this twice for the same path still leaves one entry. A null path is rejected before
     * the lock is taken.
     */
    public final void startObserving(String remotePath) {
        Intrinsics.checkNotNullParameter(remotePath, "remotePath");
        synchronized (this.watchers) {
            WatchStatus status = this.watchers.get(remotePath);
            if (status == null) {
                status = new WatchStatus(false, 1, null);
                this.watchers.put(remotePath, status);
            }
            status.setWatching(true);
            Logger2.getLogger().debug("RemoteWatch", "Remote observer added for " + remotePath);
        }
    }

    /**
     * For a path that has no entry, nothing is created and only the log line is written.
     */
    public final void stopObserving(String remotePath) {
        Intrinsics.checkNotNullParameter(remotePath, "remotePath");
        synchronized (this.watchers) {
            WatchStatus status = this.watchers.get(remotePath);
            if (status != null) {
                status.setWatching(false);
            }
            Logger2.getLogger().debug("RemoteWatch", "Remote observer removed for " + remotePath);
        }
    }

    public final void initialize() {
        List<String> remotePaths;
        Logger2.getLogger().info("RemoteWatch", "Creating remote observers for the first time");
        // closeFinally closes the Realm on both the normal path and the exception path. This
        // happens before the lock is taken, so the database is not held open while the table is
        // rebuilt.
        Closeable closeable = FileManager.Companion.getInstance().getRealm();
        Throwable thrown = null;
        try {
            Realm realm = (Realm) closeable;
            RealmResults offlineItemList = realm.where(SyncItem.class).findAll();
            Intrinsics.checkNotNullExpressionValue(offlineItemList, "realm.where(FileOfflineM\u2026el::class.java).findAll()");
            Iterable<SyncItem> offlineItems = offlineItemList;
            // The initial capacity comes from the result size, or 10 when the size is not known.
            Collection paths = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(offlineItems, 10));
            Iterator it = offlineItems.iterator();
            while (it.hasNext()) {
                paths.add(((SyncItem) it.next()).getRemotePath());
            }
            remotePaths = (List<String>) paths;
        } catch (Throwable th) {
            kotlin.io.CloseableKt.closeFinally(closeable, th);
            throw th;
        }
        kotlin.io.CloseableKt.closeFinally(closeable, thrown);
        // Clearing and refilling happen in one lock hold, so other threads never see a partly
        // built table. startObserving takes the same monitor again, which Java allows. Duplicate
        // paths fold into one entry.
        synchronized (this.watchers) {
            this.watchers.clear();
            for (String path : remotePaths) {
                startObserving(path);
            }
            Logger2.getLogger().info("RemoteWatch", "All remote observers added");
        }
    }

    /**
     * After this call, stopObserving on any path only logs until initialize or startObserving adds
     * entries again.
     */
    public final void destroy() {
        Logger2.getLogger().info("RemoteWatch", "Destroying remote observers");
        synchronized (this.watchers) {
            this.watchers.clear();
            Unit unit = Unit.INSTANCE;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
