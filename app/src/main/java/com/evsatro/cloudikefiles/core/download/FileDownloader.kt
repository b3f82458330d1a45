/*
 * Queues file downloads as DownloadTask rows in Realm, one row per remote sourcePath, and runs
 * FileDownloadWorker jobs on a single-thread executor that share one status subject. Once start()
 * has subscribed, each network-condition emission calls startNextDownload(), which adds a worker
 * only while fewer than two non-cancelled workers are running or queued. enqueue() writes a row
 * and then makes the same check. stop() shuts the executor down and returns a Completable, and
 * start() throws until that Completable has completed. The finalize methods move DONE rows to
 * FINALIZED, which lets enqueue() replace them later.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.browser.FileBrowser
import com.evsatro.cloudikefiles.core.model.DownloadTask
import com.evsatro.cloudikefiles.core.download.event.DownloaderEvent
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.fs.ExecutorCompletable
import com.evsatro.cloudikefiles.fs.safeParentPath
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.realm.Realm
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class FileDownloader {

    companion object {

        private val STORAGE_PERMISSIONS = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Null until the first start(); start() replaces it once it has been shut down, because a
     * stopped ThreadPoolExecutor cannot accept work again.
     */
    private var executor: DownloadExecutor? = null
    private var downloadSubscription: Disposable? = null
    /**
     * Non-null and not yet completed means a stop is still in progress.
     */
    private var stopSubject: CompletableSubject? = null

    /**
     * Holds the worker now running on the executor thread; beforeExecute sets it and afterExecute
     * clears it, so a worker that is running is counted even though it has left the queue.
     */
    private val currentDownloader = AtomicReference<FileDownloadWorker?>(null)

    /**
     * A BehaviorSubject replays its latest event, so a new subscriber to downloadStatus gets the
     * current state at once.
     */
    private val downloadStatusSubject = BehaviorSubject.createDefault(DownloaderEvent("", "", 1f, true, false, null, 0))
    var downloadStatus: Observable<DownloaderEvent> = downloadStatusSubject.observeOn(AndroidSchedulers.mainThread())


    /**
     * Subscribes only when there is no live subscription, so calling start() twice does not make
     * each network emission start two workers.
     */
    @Synchronized
    fun start() {
        Logger.getLogger().info("FsDnLdr", "Downloader starting")
        val stopSubject = this.stopSubject
        if (stopSubject == null || stopSubject.hasComplete()) {
            var executor = this.executor
            if (executor == null || executor.isShutdown || executor.isTerminating) {
                executor = DownloadExecutor()
                this.executor = executor
            }
            var downloadSubscription = this.downloadSubscription
            if (downloadSubscription == null || downloadSubscription.isDisposed) {
                this.downloadSubscription = FileManager.getInstance().networkConditionSubject
                    .subscribe(Consumer { startNextDownload() })
            }
        } else {
            // Callers must wait for the Completable returned by stop() before restarting.
            throw IllegalStateException("File downloader did not stopped yet")
        }
    }

    /** Stops the worker, as logout does before the tables are emptied. */
    fun clear(): Completable = stop()

    /**
     * A second call while a stop is pending returns the same pending Completable and does nothing
     * else.
     */
    @Synchronized
    fun stop(): Completable {
        Logger.getLogger().verbose("FsDnLdr", "Downloader stopping")
        val stopSubject = this.stopSubject
        if (stopSubject == null || stopSubject.hasComplete()) {
            downloadSubscription?.dispose()
            this.stopSubject = CompletableSubject.create()
            val executor = this.executor
            if (executor != null && !executor.isShutdown) {
                // The completion callback is attached before shutdownNow(), which interrupts the
                // running worker and removes queued workers so that they never run.
                Completable.create(ExecutorCompletable(executor))
                    .subscribe(Action {
                        Logger.getLogger().info("FsDnLdr", "Downloader executor stopped")
                        this.stopSubject?.onComplete()
                    })
                executor.shutdownNow()
            } else {
                Logger.getLogger().info("FsDnLdr", "Downloader executor already stopped")
                this.stopSubject?.onComplete()
            }
        }
        // Never null here: it was either created above or already pending.
        return this.stopSubject!!
    }

    /**
     * Example: one live running worker plus one live queued worker gives 2, so nothing is added;
     * if the running worker is cancelled, the count is 1 and a new worker is queued.
     */
    @Synchronized
    private fun startNextDownload() {
        var activeCount = 0
        // "== false" also rejects null, so no running worker adds nothing.
        if (currentDownloader.get()?.isCancelled == false) {
            activeCount++
            Logger.getLogger().info("FsDnLdr", "Active downloader found")
        }
        // Before start() or after stop(), no worker is queued at all.
        executor?.takeIf { !it.isShutdown }?.apply {
            // Only FileDownloadWorker instances are ever passed to execute(), so the cast holds.
            // "xor true" negates, so only queued downloaders that are not cancelled are counted.
            activeCount += queue.map { it as FileDownloadWorker }.count { it.isCancelled xor true }
            Logger.getLogger().info("FsDnLdr", "Number of downloaders: $activeCount")

            // Keep at most two downloaders running or queued
            if (activeCount < 2) {
                // Every worker publishes to the same subject, which downloadStatus exposes.
                execute(FileDownloadWorker(downloadStatusSubject))
            }
        }
    }

    /**
     * The list is taken from CacheDownloadQueue, then sorted with the comparator of the chosen
     * order.
     */
    fun getSortedItems(
        fileItemList: List<FileItem>,
        sort: FileBrowser.SortOrder = FileBrowser.SortOrder.NO_SORTING
    ): Single<List<FileItem>> = Single.create(CacheDownloadQueue(fileItemList))
        .map { it.sortedWith(sort.comparator) }

    /**
     * Example: path "/docs/a.txt" with destDirPath "/sdcard/Dl/" gives "/sdcard/Dl/a.txt", because
     * trailing slashes are trimmed before one is added.
     */
    fun download(fileItem: FileItem, destDirPath: String) {
        // Get file name from file item path
        val filePath = File(fileItem.path)
        val fileName = filePath.name
        // A name that is empty or only slashes, as for the root path "/", is rejected.
        if (fileName.trim('/').isEmpty()) {
            throw IllegalArgumentException("Remote file item '$fileItem' not acceptable")
        }

        // Compose local file path
        val localFilePath = destDirPath.trimEnd('/') + '/' + fileName

        enqueue(fileItem.path, localFilePath)
    }

    /**
     * needRestart becomes true only when a row was written. startNextDownload() runs after
     * executeTransaction has returned, so the new row is already committed.
     */
    fun enqueue(remoteFilePath: String, localFilePath: String) {
        var needRestart = false
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction(Realm.Transaction { r ->
                // Find matched local copy of file
                val localFile = r.where(DownloadTask::class.java)
                    .equalTo("sourcePath", remoteFilePath)
                    .findFirst()

                // Creating new download task
                val downloadTask = DownloadTask().apply {
                    this.sourcePath = remoteFilePath
                    this.destPath = localFilePath
                    // finalizeDirectory() matches on this field, so a directory path must be in
                    // the same form that safeParentPath() produces.
                    this.remoteDir = remoteFilePath.safeParentPath()
                    this.status = DownloadTask.DownloadStatus.PENDING.name
                    this.queuedAt = System.currentTimeMillis()
                }

                // cancelByPath() sets isCancelled, so a cancelled path can be enqueued again
                // and replaces the old task.
                if (localFile != null &&
                    (arrayOf(
                        DownloadTask.DownloadStatus.DONE.name,
                        DownloadTask.DownloadStatus.FINALIZED.name
                    ).contains(localFile.status) ||
                        localFile.isCancelled)
                ) {
                    // If local file already exist and downloaded (completed):
                    //  - delete it
                    //  - add download operation for same file
                    localFile.deleteFromRealm()
                    val downloadId = r.copyToRealm(downloadTask)
                    Logger.getLogger().debug("FsDnLdr", "Enqueued file (replaced): $downloadId")
                    needRestart = true
                } else {
                    // A task that is still pending or running keeps its old destPath, so the
                    // localFilePath passed to this call is dropped.
                    if (localFile != null) {
                        // If local file exist and not completed, skip it
                        Logger.getLogger().warn("FsDnLdr", "Downloading already enqueued: $localFile")
                    } else {
                        val downloadId = r.copyToRealm(downloadTask)
                        Logger.getLogger().debug("FsDnLdr", "Enqueued file: $downloadId")
                        needRestart = true
                    }
                }
            })
        }

        // Run workers
        if (needRestart)
            startNextDownload()
    }

    /**
     * Uses the path from the item's download operation, not fileItem.path.
     */
    fun cancel(fileItem: FileItem) {
        val downloadOp = fileItem.operation as OperationDownload?
        if (downloadOp != null) {
            cancelByPath(downloadOp.path)
        } else {
            Logger.getLogger().warn("FsDnLdr", "Can't cancel downloading of file " + fileItem + " : download operation does not exist")
        }
    }

    /**
     * Cancelling marks the task cancelled instead of deleting it. A path with no task is ignored.
     */
    fun cancelByPath(remoteFilePath: String) {
        // Only sets the flag inside a transaction; this method does not touch the executor or the
        // running worker.
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction(Realm.Transaction { r ->
                r.where(DownloadTask::class.java)
                    .equalTo("sourcePath", remoteFilePath)
                    .findFirst()
                    ?.also { downloadTask ->
                        downloadTask.isCancelled = true
                    }
            })
        }
    }

    /**
     * Observable.create builds a new FileDownloadSource for each subscriber.
     */
    fun observeDownload(fileItem: FileItem): Observable<FileItem> = Observable.create(FileDownloadSource(fileItem.path))

    fun download(remoteFilePath: String, localFilePath: String) = enqueue(remoteFilePath, localFilePath)

    fun cancel(remoteFilePath: String) = cancelByPath(remoteFilePath)

    /**
     * Only DONE rows are changed; pending or cancelled rows in the directory keep their status.
     */
    fun finalizeDirectory(dirPath: String) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction(Realm.Transaction { r ->
                r.where(DownloadTask::class.java)
                    .equalTo("remoteDir", dirPath)
                    .equalTo("status", DownloadTask.DownloadStatus.DONE.name)
                    .findAll()
                    .forEach { downloadTask ->
                        downloadTask.status = DownloadTask.DownloadStatus.FINALIZED.name
                        Logger.getLogger().debug("FsDnLdr", "File status changed: " + downloadTask.toString())
                    }
            })
        }
    }

    /**
     * Does nothing when the file has no task or its task is not DONE.
     */
    fun finalizeFile(filePath: String) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction(Realm.Transaction { r ->
                r.where(DownloadTask::class.java)
                    .equalTo("sourcePath", filePath)
                    .equalTo("status", DownloadTask.DownloadStatus.DONE.name)
                    .findFirst()
                    ?.also { downloadTask ->
                        downloadTask.status = DownloadTask.DownloadStatus.FINALIZED.name
                        Logger.getLogger().debug("FsDnLdr", "File status changed: $downloadTask")
                    }
            })
        }
    }

    /**
     * One core thread and one maximum thread with an unbounded queue, so downloads run one at a
     * time; startNextDownload() counts the waiting workers in this queue.
     */
    private inner class DownloadExecutor : ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) {

        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            // Assumes that only FileDownloadWorker instances are ever submitted; any other
            // Runnable would throw ClassCastException here.
            val r1 = r as FileDownloadWorker
            r1.setDownloadThread(t)
            currentDownloader.set(r1)
        }

        override fun afterExecute(r: Runnable, t: Throwable?) {
            super.afterExecute(r, t)
            // Runs even when the worker threw, so a failed worker is no longer counted as active.
            currentDownloader.set(null)
        }

    }
}
