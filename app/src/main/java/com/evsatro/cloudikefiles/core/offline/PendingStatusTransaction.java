/*
 * Run by FsOfflineUpdater.acquireNextPendingFile inside a Realm write transaction, so finding the
 * item and changing its status commit together and the item leaves the pending set in one step.
 * The chosen item, or null when none matches, goes back through the shared ObjectRef because
 * Transaction.execute returns nothing.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.model.SyncItem;
import com.evsatro.cloudikefiles.core.model.SyncItem.SyncStatus;
import com.evsatro.logging.Logger2;

import io.realm.Realm;
import io.realm.RealmResults;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

// Takes the earliest queued pending item and marks it as being processed.
final class PendingStatusTransaction implements Realm.Transaction {
    final String[] statuses;
    final Ref.ObjectRef result;

    @Override
    public final void execute(Realm it) {
        // Matches any of the given statuses and sorts by queuedAt ascending, so the earliest
        // queued item comes first; first(null) gives null on an empty result.
        RealmResults pendingItems = (RealmResults) it.where(SyncItem.class).in("status", this.statuses).sort("queuedAt").findAll();
        SyncItem item = (SyncItem) pendingItems.first(null);
        if (item != null) {
            String name = item.getStatus();
            SyncStatus nextStatus;
            // Each pending status maps to the in-progress status
            // FsOfflineUpdater.processCurrentFile dispatches on, e.g. DOWNLOAD_REQUIRED becomes
            // DOWNLOADING.
            if (Intrinsics.areEqual(name, SyncStatus.UPLOAD_REQUIRED.name())) {
                nextStatus = SyncStatus.UPLOADING;
            } else if (Intrinsics.areEqual(name, SyncStatus.DOWNLOAD_REQUIRED.name())) {
                nextStatus = SyncStatus.DOWNLOADING;
            } else if (Intrinsics.areEqual(name, SyncStatus.DELETE_REQUIRED.name())) {
                nextStatus = SyncStatus.DELETING;
            } else {
                if (!Intrinsics.areEqual(name, SyncStatus.CONFLICT_DETECTED.name())) {
                    // A status that was queried but has no mapping throws, which makes
                    // executeTransaction cancel the write and rethrow.
                    throw new IllegalStateException("Unsupported pending status " + item.getStatus());
                }

                nextStatus = SyncStatus.RESOLVING_CONFLICT;
            }

            item.setStatus(nextStatus.name());
            Logger2.getLogger().i("FsOfflineUpdater", "File status changed: " + item);
        }

        // Written even when no item was found, so the caller receives null.
        this.result.element = item;
    }

    PendingStatusTransaction(String[] statuses, Ref.ObjectRef result) {
        this.statuses = statuses;
        this.result = result;
    }
}
