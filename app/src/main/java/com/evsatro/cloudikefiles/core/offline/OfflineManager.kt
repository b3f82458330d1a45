package com.evsatro.cloudikefiles.core.offline

import android.os.HandlerThread
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.model.FileRecord
import com.evsatro.cloudikefiles.core.model.SyncItem
import com.evsatro.cloudikefiles.fs.FsChangeObservable
import com.evsatro.cloudikefiles.fs.safeParentPath
import com.evsatro.logging.Logger2
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.locks.ReentrantLock

/**
 * Owner of the offline copies: makes and removes SyncItem rows, and runs the inspectors and the
 * updater (OfflineWorkManager) with the local and remote watchers.
 */
class OfflineManager {

    val localFileWatcher = LocalFileWatcher()
    val remoteWatchRegistry = RemoteWatchRegistry()
    val remotePathLock = RemotePathLock()
    val syncQueue = SyncQueue()
    private val workManager = OfflineWorkManager()
    private var remoteChanges: Disposable? = null
    private val remoteThread = HandlerThread("OfflineRemoteWatch").apply { start() }

    /** Called when a session is prepared: items left in progress go back to PENDING, then the work starts. */
    fun resetSyncStorage() {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                it.where(SyncItem::class.java).`in`("status", IN_PROGRESS).findAll().forEach { item ->
                    item.status = SyncItem.SyncStatus.PENDING.name
                }
            }
        }
        localFileWatcher.startObservers()
        remoteWatchRegistry.initialize()
        remoteChanges?.dispose()
        val watchScheduler = AndroidSchedulers.from(remoteThread.looper)
        remoteChanges = Observable.create(FsChangeObservable<FileRecord>({ it.where(FileRecord::class.java).findAll() }))
            .subscribeOn(watchScheduler).unsubscribeOn(watchScheduler).subscribe { enqueueNewerRemote() }
        workManager.start()
    }

    /** An offline item whose record (refreshed by a server event or a listing) has a newer version than its copy is inspected again. */
    private fun enqueueNewerRemote() = FileManager.getInstance().realm.use { realm ->
        realm.where(SyncItem::class.java).equalTo("status", SyncItem.SyncStatus.AVAILABLE.name).findAll().filter {
            (realm.where(FileRecord::class.java).equalTo("path", it.remotePath).findFirst()?.revision ?: 0) > it.version
        }.map { it.remotePath }
    }.forEach { enqueueSyncFile(it) }

    /** Stops the work and the watchers and deletes the local copies (the rows go with the Realm clear). */
    fun clearStorage(): Completable = workManager.stop().doOnComplete {
        localFileWatcher.stopObservers()
        remoteChanges?.dispose()
        File(FileManager.getCache().getOfflinePath(false)).deleteRecursively()
    }

    fun resolveLocalPath(name: String): String = FileManager.getCache().getOfflinePath(true) + name.trimStart('/')

    fun makeAvailableOffline(item: FileItem) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                if (it.where(SyncItem::class.java).equalTo("remotePath", item.path).findFirst() == null) {
                    it.copyToRealm(SyncItem().apply {
                        remotePath = item.path
                        remoteDir = item.path.safeParentPath()
                        localPath = resolveLocalPath(item.path)
                        status = SyncItem.SyncStatus.PENDING.name
                        queuedAt = System.currentTimeMillis()
                    })
                }
            }
        }
        remoteWatchRegistry.startObserving(item.path)
        workManager.startOneInspector()
    }

    fun removeOffline(item: FileItem) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                it.where(SyncItem::class.java).equalTo("remotePath", item.path).findFirst()?.let { sync ->
                    localFileWatcher.stopWatching(sync.localPath)
                    sync.status = SyncItem.SyncStatus.DELETE_REQUIRED.name
                    sync.queuedAt = System.currentTimeMillis()
                }
            }
        }
        remoteWatchRegistry.stopObserving(item.path)
        workManager.startUpdater()
    }

    /** The item at [remotePath], if offline, is inspected again (after an operation on it or a server event). */
    fun enqueueSyncFile(remotePath: String) {
        if (markPending("remotePath", remotePath)) workManager.startOneInspector()
    }

    /** A local copy was written: its item is inspected again, which finds the upload it needs. */
    fun enqueueLocalFile(localPath: String) {
        if (markPending("localPath", localPath)) workManager.startOneInspector()
    }

    /** Moves the offline item of [oldPath] to the item's new path; false when [oldPath] is not offline. */
    fun reassignFile(oldPath: String, item: FileItem): Boolean {
        var moved = false
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                it.where(SyncItem::class.java).equalTo("remotePath", oldPath).findFirst()?.let { sync ->
                    sync.remotePath = item.path
                    sync.remoteDir = item.path.safeParentPath()
                    sync.status = SyncItem.SyncStatus.PENDING.name
                    moved = true
                }
            }
        }
        return moved
    }

    fun hasFile(remotePath: String): Boolean = FileManager.getInstance().realm.use {
        it.where(SyncItem::class.java).equalTo("remotePath", remotePath).findFirst() != null
    }

    private fun markPending(field: String, value: String): Boolean {
        var found = false
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                it.where(SyncItem::class.java).equalTo(field, value).findFirst()?.let { sync ->
                    if (sync.status != SyncItem.SyncStatus.DELETE_REQUIRED.name && sync.status != SyncItem.SyncStatus.DELETING.name) {
                        sync.status = SyncItem.SyncStatus.PENDING.name
                        sync.queuedAt = System.currentTimeMillis()
                        found = true
                    }
                }
            }
        }
        Logger2.logger.debug(TAG, "Sync requested for $field '$value': $found")
        return found
    }

    inner class SyncQueue {
        fun startSync() = workManager.startOneInspector()
    }

    companion object {
        private const val TAG = "OfflineMgr"
        private val IN_PROGRESS = arrayOf(
            SyncItem.SyncStatus.INSPECTING.name, SyncItem.SyncStatus.UPLOADING.name,
            SyncItem.SyncStatus.DOWNLOADING.name, SyncItem.SyncStatus.RESOLVING_CONFLICT.name
        )
    }
}

/** One lock per remote path, so an upload and an inspection of the same file don't overlap. */
class RemotePathLock {
    private val locks = HashMap<String, ReentrantLock>()

    fun lock(remotePath: String) = synchronized(locks) { locks.getOrPut(remotePath) { ReentrantLock() } }.lock()

    fun unlock(remotePath: String) {
        synchronized(locks) { locks[remotePath] }?.let { if (it.isHeldByCurrentThread) it.unlock() }
    }
}
