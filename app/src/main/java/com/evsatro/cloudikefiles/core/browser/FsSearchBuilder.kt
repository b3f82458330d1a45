/*
 * Keeps a list of search results current by rebuilding it whenever something that affects those
 * paths changes. On subscription it starts a dedicated background thread and merges change signals
 * from four database queries, all limited to the result paths, with the token and
 * network-condition subjects. Each signal triggers a full rebuild on that thread, and the finished
 * list is pushed to the emitter on the main thread. Cancelling the subscription disposes the
 * chain, then stops the thread and its scheduler.
 */
package com.evsatro.cloudikefiles.core.browser

import android.os.HandlerThread
import com.evsatro.logging.Logger2
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.model.DownloadTask
import com.evsatro.cloudikefiles.core.model.FileRecord
import com.evsatro.cloudikefiles.core.model.SyncItem
import com.evsatro.cloudikefiles.core.model.UploadTask
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDelete
import com.evsatro.cloudikefiles.fs.FsChangeObservable
import io.reactivex.Observable
import io.reactivex.BackpressureStrategy
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Keys of searchResult are the paths, and they fix the watched set for the life of each
 * subscription; values are the base items before any overlay.
 */
class FsSearchBuilder(
    private val searchResult: Map<String, FileItem>,
) : ObservableOnSubscribe<List<FileItem>> {

    /**
     * All three fields are assigned only inside subscribe, and the cancellable registered there
     * reads them.
     */
    private lateinit var disposable: Disposable
    private lateinit var scheduler: Scheduler
    private lateinit var handlerThread: HandlerThread

    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        // The thread must be started before its looper is read, because HandlerThread returns no
        // looper until it is running.
        handlerThread = LoggingHandlerThread("SearchContentOnSubs-background").apply {
            start()
        }

        scheduler = AndroidSchedulers.from(handlerThread.looper)

        // The same array feeds both the watchers and every rebuild, so both always cover exactly
        // the original result paths.
        val paths = searchResult.keys.toTypedArray()
        // Rebuild the result whenever a watched table, the token or the network condition changes
        disposable = Observable
            .merge<Unit>(
                listOf(
                    Observable.create(
                        FsChangeObservable(
                            { realm ->
                                realm.where(FileRecord::class.java)
                                    .`in`("path", paths).findAll()
                            },
                        )
                    ),
                    Observable.create(
                        FsChangeObservable(
                            { realm ->
                                realm.where(UploadTask::class.java)
                                    .`in`(UploadTask::destPath.name, paths).findAll()
                            },
                        )
                    ),
                    Observable.create(
                        FsChangeObservable(
                            { realm ->
                                realm.where(DownloadTask::class.java)
                                    .`in`(DownloadTask::sourcePath.name, paths).findAll()
                            },
                        )
                    ),
                    Observable.create(
                        FsChangeObservable(
                            { realm ->
                                realm.where(SyncItem::class.java)
                                    .`in`(SyncItem::remotePath.name, paths).findAll()
                            },
                        )
                    ),
                    FileManager.requireManager().getTokenSubject().map { Unit },
                    FileManager.requireManager().getNetworkConditionSubject().map { Unit },
                )
            )
            .subscribeOn(scheduler)
            .unsubscribeOn(scheduler)
            .observeOn(scheduler)
            .toFlowable(BackpressureStrategy.LATEST)
            .map {
                // Signals carry no data and each rebuild re-reads everything, so signals dropped
                // by the LATEST strategy only skip redundant rebuilds.
                filterFileItems(paths)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { fileMap ->
                    emitter.onNext(fileMap)
                },
                {
                    // Errors are only logged and never reach the emitter, so its subscriber sees
                    // no onError and simply receives no further lists.
                    Logger2.logger.error("FsSearchBuilder", "Error occurred", it)
                },
                {
                    Logger2.logger.warn("FsSearchBuilder", "onComplete should NOT happen")
                }
            )
        // The chain is disposed before the thread quits so no rebuild is scheduled onto a looper
        // that is shutting down; quitSafely still runs messages already queued.
        emitter.setCancellable {
            disposable.dispose()
            handlerThread.quitSafely()
            scheduler.shutdown()
        }
    }

    /**
     * Builds the list in three passes: it drops paths with a pending delete, overlays each
     * remaining item with its pending operation, then applies unfinished uploads, unfinished
     * downloads and sync state. For example, with results {a, b} and a delete pending on a, a is
     * removed and b is mapped. An unfinished upload to a then puts a back through toItem, while a
     * download for a path c that is not in the map is ignored.
     */
    private fun filterFileItems(paths: Array<String>): List<FileItem> {
        val operations = FileManager.getOperations().getOperations()
        val filteredResult = searchResult.filter {
            // A path with no operation gives null, which is not an OperationDelete, so it is kept.
            operations[it.key]?.first !is OperationDelete
        }.toMutableMap()
        // Only existing keys are reassigned here, which is not a structural change to the map, so
        // iterating its keys is not disrupted.
        filteredResult.keys.forEach {
            val operation = operations[it]?.first
            val current = filteredResult[it]!!
            filteredResult[it] = FileItem.mapItemOperation(current, operation)
        }
        // The Realm instance is closed when use ends; the queries inside the transaction only
        // read, and all writes go to the local map.
        FileManager.getInstance().getRealm().use { realm ->
            realm.executeTransaction { t ->
                t.where(UploadTask::class.java)
                    .`in`(UploadTask::destPath.name, paths)
                    .equalTo("isCancelled", false).and().not()
                    .equalTo(
                        UploadTask::status.name,
                        UploadTask.Status.FINALIZED.name,
                    )
                    .findAll()
                    .forEach { uploadTask ->
                        filteredResult[uploadTask.destPath] =
                            filteredResult[uploadTask.destPath]?.let {
                                // An unfinalized, non-cancelled upload for a path missing from the
                                // map adds a new item. This includes a path dropped above for a
                                // pending delete.
                                FileItem.mapItemUpload(it, uploadTask)
                            } ?: FileItem.toItem(uploadTask)
                    }
                // Unlike uploads, unfinalized downloads only update items already in the map and
                // never add one.
                t.where(DownloadTask::class.java)
                    .`in`(DownloadTask::sourcePath.name, paths)
                    .equalTo("isCancelled", false).and().not()
                    .equalTo(
                        DownloadTask::status.name,
                        DownloadTask.DownloadStatus.FINALIZED.name,
                    )
                    .findAll()
                    .forEach { downloadTask ->
                        filteredResult[downloadTask.sourcePath]?.let {
                            filteredResult[downloadTask.sourcePath] =
                                FileItem.mapItemDownload(it, downloadTask)
                        }
                    }
                // Sync items not being deleted nor waiting for deletion change only the offline state
                // of existing items.
                t.where(SyncItem::class.java)
                    .`in`(SyncItem::remotePath.name, paths)
                    .and().not()
                    .`in`(
                        SyncItem::status.name,
                        arrayOf(
                            SyncItem.SyncStatus.DELETE_REQUIRED.name,
                            SyncItem.SyncStatus.DELETING.name,
                        )
                    )
                    .findAll()
                    .forEach { syncItem ->
                        filteredResult[syncItem.remotePath]?.let {
                            filteredResult[syncItem.remotePath] =
                                FileItem.mapItemOffline(it, syncItem)
                        }
                    }
            }
        }
        // The order follows searchResult's insertion order, and paths re-added by uploads are
        // placed at the end.
        return filteredResult.values.toList()
    }

    /**
     * Adds debug logging when the thread starts and when it is asked to quit.
     */
    private class LoggingHandlerThread(name: String) : HandlerThread(name) {
        override fun run() {
            Logger2.logger.debug("FsSearchBuilder", "Thread $name started")
            super.run()
        }

        override fun quitSafely(): Boolean {
            // The return value is false when the looper has already quit, but the finishing
            // message is logged either way.
            val rv = super.quitSafely()
            Logger2.logger.debug("FsSearchBuilder", "Thread $name finishing")
            return rv
        }
    }

    companion object
}
