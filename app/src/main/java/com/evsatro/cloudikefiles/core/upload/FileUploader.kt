/*
 * Queues local files for upload by saving UploadTask rows in Realm, keyed by destination path, and
 * runs FileUploadWorker jobs on a one-thread executor. start builds the executor and subscribes to
 * network-condition events, so each event calls scheduleUploader. scheduleUploader keeps at most
 * two live workers: one running and one queued. stop shuts the executor down and returns a
 * Completable that ends once shutdown finishes, and start refuses to run while that Completable is
 * still pending. Each worker is handed the shared BehaviorSubject, which callers read through
 * uploadStatus on the main thread.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.browser.FileBrowser.SortOrder
import com.evsatro.cloudikefiles.core.model.UploadTask
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.upload.events.UploaderEvent
import com.evsatro.cloudikefiles.fs.ExecutorCompletable
import com.evsatro.cloudikefiles.fs.withTrailingSlash
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class FileUploader {

    companion object {
        private val storagePermissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Null until start runs; start replaces it once it has been shut down.
     */
    private var executor: UploadExecutor? = null
    /**
     * Non-null and not yet complete only while a stop is in progress.
     */
    private var stopSubject: CompletableSubject? = null
    private var eventDisposable: Disposable? = null

    /**
     * Set by UploadExecutor to the worker now running and reset to null after each job; read by
     * scheduleUploader.
     */
    private val activeUploader = AtomicReference<FileUploadWorker?>(null)

    /**
     * The subject replays the latest event, starting from this default, to each new subscriber.
     */
    private val uploadStatusInternal = BehaviorSubject.createDefault(
            UploaderEvent("", 1.0f, true, false, null, 0)
    )
    val uploadStatus: Observable<UploaderEvent> = uploadStatusInternal.observeOn(AndroidSchedulers.mainThread())

    @Synchronized
    fun start() {
        Logger.getLogger().info("FsUpLdr", "Uploader starting")
        // A null subject means no stop has ever run, so the comparison is false and start goes on.
        if (stopSubject?.hasComplete() == false)
            throw IllegalStateException("File uploader did not stopped yet")
        // Writing "!= false" also treats a null executor as needing creation, so the first start
        // and any start after a stop both get a fresh pool.
        if (executor?.let { it.isShutdown || it.isTerminating } != false) {
            executor = UploadExecutor()
        }
        // stop disposes this subscription, so a restart subscribes again; the check keeps repeated
        // starts from stacking subscriptions.
        if (eventDisposable?.isDisposed != false) {
            eventDisposable = FileManager.getInstance().networkConditionSubject.subscribe { scheduleUploader() }
        }
    }

    /** Stops the worker, as logout does before the tables are emptied. */
    fun clear(): Completable = stop()

    @Synchronized
    fun stop(): Completable {
        Logger.getLogger().debug("FsUpLdr", "Uploader stopping")
        // A second stop during a pending shutdown returns the same subject instead of starting
        // another.
        if (stopSubject != null && stopSubject!!.hasComplete() == false)
            return stopSubject!!
        // Disposing first means network events can no longer schedule workers while the executor
        // winds down.
        eventDisposable?.apply { dispose() }
        stopSubject = CompletableSubject.create()
        // A null or already shut down executor completes the stop at once.
        if (executor?.isShutdown != false) {
            Logger.getLogger().info("FsUpLdr", "Uploader executor already stopped")
            stopSubject?.onComplete()
        } else {
            // The subscription is made before shutdownNow, so the completion that ends stopSubject
            // is not missed.
            Completable.create(ExecutorCompletable(executor!!))
                    .subscribe {
                        Logger.getLogger().info("FsUpLdr", "Uploader executor stopped")
                        stopSubject?.onComplete()
                    }
            // shutdownNow interrupts the running worker and drops queued ones.
            executor!!.shutdownNow()
        }
        return stopSubject!!
    }

    @Synchronized
    fun scheduleUploader() {
        // A cancelled running worker is not counted, so a replacement may be queued behind it.
        val activeIsOne = activeUploader.get()?.let { !it.isCancelled } == true
        if (activeIsOne) {
            Logger.getLogger().info("FsUpLdr", "Active uploader found")
        }
        executor?.takeUnless { it.isShutdown }?.let {
            // The cast holds because only FileUploadWorker instances are ever submitted to this
            // executor.
            val numberOfUploaders = it.queue
                    .map { it as FileUploadWorker }
                    .count { !it.isCancelled }
            // Example: a live running worker plus one queued worker gives 2, and nothing is
            // submitted. A running worker alone gives 1, so one worker is queued.
            val totalNumber = numberOfUploaders + if (activeIsOne) 1 else 0
            Logger.getLogger().info("FsUpLdr", "Number of uploaders: $totalNumber")
            // At most two live uploaders: the running one and one waiting in the queue
            if (totalNumber < 2) {
                it.execute(FileUploadWorker(uploadStatusInternal))
            }
        }
    }

    enum class OverwriteMode {
        NOT_OVERWRITE,
        OVERWRITE,
        UPDATE
    }

    fun enqueueFile(
        localPath: String,
        destDirPath: String,
        overwriteMode: OverwriteMode
    ) {
        val localFile = File(localPath)
        val localFileName = localFile.name
        // File("/").name is empty, so a root-like path is rejected here.
        if (localFileName.trim('/').isEmpty()) {
            throw IllegalArgumentException("Local path '$localPath' not acceptable")
        }
        enqueueFileWithName(localPath, destDirPath, localFileName, overwriteMode)
    }

    fun enqueueFileWithName(
        localPath: String,
        destDirPath: String,
        destName: String,
        overwriteMode: OverwriteMode
    ) {
        val localFile = File(localPath)
        // Logs the problem, then throws; no task row is written.
        if (!localFile.exists()) {
            Logger.getLogger().error("FsUpLdr", "Local file '$localPath' does not exist; skipping")
            throw FileNotFoundException(localPath)
        }
        // This full path is the key that enqueue, cancel, markEntryDeleted and finalizeFile all
        // look up by.
        val fullDestPath = destDirPath.withTrailingSlash() + destName
        // The flag is set inside the transaction, but scheduling waits until the transaction has
        // committed and the Realm is closed, so a worker can see the new row.
        var toScheduleUpload = false
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                val existingTask = it.where(UploadTask::class.java)
                        .equalTo("destPath", fullDestPath)
                        .findFirst()
                // Every new or replacing task starts as PENDING with the current time as queuedAt.
                val uploadTask = UploadTask().apply {
                    destPath = fullDestPath
                    this.destDirectory = destDirPath
                    sourcePath = localPath
                    status = UploadTask.Status.PENDING.name
                    this.overwriteMode = overwriteMode.name
                    queuedAt = System.currentTimeMillis()
                }
                when {
                    // An existing task is replaced only if it is finished, cancelled or marked resumable. Its
                    // known size is carried over to the new task.
                    existingTask != null && (existingTask.status in arrayOf(
                            UploadTask.Status.DONE.name,
                            UploadTask.Status.FINALIZED.name
                    ) || existingTask.isResumable || existingTask.isCancelled) -> {
                        uploadTask.size = existingTask.size
                        // The old row is deleted before the copy, so this path keeps only one
                        // task.
                        existingTask.deleteFromRealm()
                        val saved = it.copyToRealm(uploadTask)
                        Logger.getLogger().info("FsUpLdr", "Enqueued file (replaced): $saved")
                        toScheduleUpload = true
                    }
                    // A task still pending or in progress is left as it is, and no worker is
                    // scheduled.
                    existingTask != null -> {
                        Logger.getLogger().warning("FsUpLdr", "Uploading already enqueued: $existingTask")
                    }
                    else -> {
                        val saved = it.copyToRealm(uploadTask)
                        Logger.getLogger().info("FsUpLdr", "Enqueued file: $saved")
                        toScheduleUpload = true
                    }
                }
            }
        }
        if (toScheduleUpload) scheduleUploader()
    }

    /**
     * Setting isResumable lets the next enqueue for this path replace the task instead of being
     * ignored.
     */
    fun markEntryDeleted(fullDestPath: String) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                val existingTask = it.where(UploadTask::class.java)
                        .equalTo("destPath", fullDestPath)
                        .findFirst()
                if (existingTask != null) {
                    existingTask.isResumable = true
                }
            }
        }
    }

    fun upload(localPath: String, destDirPath: String, overwriteMode: OverwriteMode) = enqueueFile(localPath, destDirPath, overwriteMode)

    fun cancel(fullDestPath: String) = cancelByPath(fullDestPath)

    /** Marks the upload to [fullDestPath] cancelled; the worker stops it and a later enqueue replaces it. */
    fun cancelByPath(fullDestPath: String) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                // Does nothing if no task has this path.
                it.where(UploadTask::class.java).equalTo("destPath", fullDestPath).findFirst()?.isCancelled = true
            }
        }
    }

    fun observeSortedFiles(sort: SortOrder = SortOrder.NO_SORTING): Observable<List<FileItem>> {
        // Each list that UploadQueueObservable emits is sorted anew with the comparator of the
        // chosen order.
        return Observable.create(UploadQueueObservable())
                .map { list ->
                    list.sortedWith(sort.comparator)
                }
    }

    /**
     * Only DONE tasks whose destDirectory equals dirPath exactly, as passed to enqueue, move to
     * FINALIZED.
     */
    fun finalizeDirectory(dirPath: String) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                it.where(UploadTask::class.java)
                        .equalTo("destDirectory", dirPath)
                        .equalTo("status", UploadTask.Status.DONE.name)
                        .findAll()
                        .forEach { uploadTask ->
                            uploadTask.status = UploadTask.Status.FINALIZED.name
                            Logger.getLogger().verbose("FsUpLdr", "File status changed: $uploadTask")
                        }
            }
        }
    }

    /**
     * Affects at most one task, and only if it is DONE.
     */
    fun finalizeFile(filePath: String) {
        FileManager.getInstance().realm.use { realm ->
            realm.executeTransaction {
                it.where(UploadTask::class.java)
                        .equalTo("destPath", filePath)
                        .equalTo("status", UploadTask.Status.DONE.name)
                        .findFirst()
                        ?.also { uploadTask ->
                            uploadTask.status = UploadTask.Status.FINALIZED.name
                            Logger.getLogger().verbose("FsUpLdr", "File status changed: $uploadTask")
                        }
            }
        }
    }

    /**
     * One core thread and an unbounded queue: jobs run one at a time, and execute is not refused
     * for lack of space while the pool is running.
     */
    private inner class UploadExecutor : ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>()
    ) {

        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            (r as FileUploadWorker).uploadThread = t
            activeUploader.set(r)
        }

        override fun afterExecute(r: Runnable, e: Throwable?) {
            super.afterExecute(r, e)
            // Cleared after every job, whether it finished or threw, so scheduleUploader never
            // counts a worker that has ended.
            activeUploader.set(null)
        }
    }


}
