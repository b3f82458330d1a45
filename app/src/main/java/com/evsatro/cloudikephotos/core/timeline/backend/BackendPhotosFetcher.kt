/*
 * Syncs the account's backend photo list into the local timeline database as a Completable source.
 * subscribe picks a full or partial refresh, then runs syncPhotos and, for partial refreshes only,
 * syncDeletes, both with blocking calls on the subscribing thread. Each sync pages through the
 * API, writes each page in one transaction, and saves the newest timestamp seen to the account
 * prefs after every page. Those prefs carry state between runs: photosLastUpdatedAt seeds the next
 * partial photo sync and operationsLastUpdatedAt seeds the next delete sync.
 */
package com.evsatro.cloudikephotos.core.timeline.backend

import com.evsatro.logging.Logger2
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.network.PhotoApi
import com.evsatro.cloudikephotos.network.RetryPolicyKt.withRetry
import com.evsatro.cloudikephotos.network2.ModeSuffix
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import kotlin.math.max

internal class BackendPhotosFetcher(
    private val fullRefresh: Boolean,
    private val isMainAccount: Boolean,
    private val evsatroService: PhotoApi,
    private val db: PhotoDatabase
) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        Logger2.get().i(logTag, "Start reading from backend")
        // A since of 0 selects a full refresh: when it is requested, when the timeline has no
        // photos, or when the stored timestamp is still 0.
        val since = if (fullRefresh) {
            Logger2.get().w(logTag, "Full refresh requested")
            0L
        } else {
            if (db.timelineDao().countPhotos() == 0) {
                Logger2.get().w(
                    logTag, "There are no photos from backend in the timeline, " +
                            "do full refresh"
                )
                0L
            } else {
                val lastUpdate = PhotoManager.INSTANCE.getPrefs(isMainAccount).photosLastUpdatedAt
                Logger2.get().w(
                    logTag, "Last photos update was at $lastUpdate, " +
                            "do partial refresh"
                )
                lastUpdate
            }
        }
        // A null timestamp means a full refresh
        val since2: Long? = if (since != 0L) since else null
        try {
            val t1 = System.currentTimeMillis()

            syncPhotos(emitter, since2)
            val syncPhotosTime = System.currentTimeMillis() - t1
            Logger2.get().w(logTag, "Backend scan took $syncPhotosTime")

            // Deletes are synced only on a partial refresh; a full refresh clears cloud-only rows
            // up front in syncPhotos instead.
            since2?.let {
                syncDeletes(emitter)
            }

            // Completion is skipped once disposed, so a cancelled run ends without a terminal
            // event even though syncPhotos returned normally.
            if (!emitter.isDisposed) emitter.onComplete()
        } catch (ex: Throwable) {
            Logger2.get().w(logTag, "Error reading from backend", ex)
            emitter.onError(ex)
        } finally {
            Logger2.get().i(logTag, "Finished reading from backend")
        }
    }

    /**
     * Reads pages of 500 at offset page * page_size, so page 2 requests items 1000 to 1499. The
     * loop ends on the first empty page or on disposal, which is checked after each request
     * returns.
     */
    private fun syncPhotos(emitter: CompletableEmitter, since: Long?) {
        if (since == null) {
            db.timelineDao().deleteCloudOnlyPhotos()
        }
        val prefs = PhotoManager.INSTANCE.getPrefs(isMainAccount)
        val page_size = 500
        var page = 0
        var lastUpdatedAt = 0L
        var totalCount = 0
        var totalUpdatingPhotosDbTime = 0L
        while (true) {
            // blockingGet holds the thread until the page arrives; a failure throws out of the
            // loop to the catch in subscribe.
            val t = withRetry(
                evsatroService.getPhotoItems(
                    PhotoManager.INSTANCE.token, PhotoManager.INSTANCE.getProfileId(isMainAccount),
                    page * page_size, page_size, since
                )
            ).blockingGet()
            if (emitter.isDisposed) {
                Logger2.get().i(logTag, "Reading backend cancelled")
                break
            }
            val backendPhotos = t.embedded.items
            if (backendPhotos.isEmpty()) {
                break
            }
            Logger2.get().w(logTag, "Photos read: ${backendPhotos.size}")
            totalCount += backendPhotos.size
            var updatingPhotosDbTime = 0L
            val t2 = System.currentTimeMillis()
            // Each page gets its own transaction, so an interrupted run keeps every page already
            // written.
            db.runInTransaction {
                val t3 = System.currentTimeMillis()
                BackendItemProcessor.INSTANCE.saveBackendItems(
                    backendPhotos, db.timelineDao()
                )
                updatingPhotosDbTime = System.currentTimeMillis() - t3
            }
            val transactionTime = System.currentTimeMillis() - t2
            Logger2.get().d(
                logTag, "DB transaction took $transactionTime; " +
                        "updatePhotosFromBackend took $updatingPhotosDbTime; transaction " +
                        "overhead time: ${transactionTime - updatingPhotosDbTime}"
            )
            // Adds the whole transaction time, overhead included, not only the save time.
            totalUpdatingPhotosDbTime += transactionTime
            // Items without updatedAt count as 0, so a page of only such items leaves the maximum
            // unchanged.
            lastUpdatedAt = max(lastUpdatedAt, backendPhotos.maxOf { it.updatedAt ?: 0L })
            // Saving after each page lets a later partial refresh resume from the newest item
            // already stored.
            if (lastUpdatedAt > 0L) prefs.photosLastUpdatedAt = lastUpdatedAt
            page++
        }
        // Runs only when a full refresh reached its empty last page without being disposed.
        if (since == null && !emitter.isDisposed) {
            // After a complete full refresh, drop photos the backend no longer returned
            val t = System.currentTimeMillis()
            db.timelineDao().rebuildDayHeaders()
            totalUpdatingPhotosDbTime += System.currentTimeMillis() - t

            // The next syncDeletes then passes the newest photo timestamp as its since.
            if (prefs.photosLastUpdatedAt > 0L) prefs.operationsLastUpdatedAt =
                prefs.photosLastUpdatedAt
        }
        Logger2.get().w(logTag, "Total photos read: $totalCount")
        Logger2.get().d(logTag, "Total update photos in db took $totalUpdatingPhotosDbTime")
        Logger2.get().d(logTag, "Last updated photos at $lastUpdatedAt")
    }

    /**
     * Pages through operations 100 at a time from operationsLastUpdatedAt. Only finished
     * delete_items operations are marked deleted, and the state match ignores case, so DONE also
     * counts.
     */
    private fun syncDeletes(emitter: CompletableEmitter) {
        val prefs = PhotoManager.INSTANCE.getPrefs(isMainAccount)
        val since = prefs.operationsLastUpdatedAt
        val page_size = 100
        var page = 0
        var lastUpdatedAt = 0L
        var totalCount = 0
        var totalUpdateOperationsDbTime = 0L
        while (true) {
            val t = withRetry(
                evsatroService.getPhotoOperations(
                    PhotoManager.INSTANCE.token, PhotoManager.INSTANCE.getProfileId(isMainAccount),
                    page * page_size, page_size, since
                )
            ).blockingGet()
            if (emitter.isDisposed) {
                Logger2.get().i(logTag, "Reading backend cancelled")
                break
            }
            val operations = t.embedded?.operations
            if (operations.isNullOrEmpty()) {
                break
            }
            val t2 = System.currentTimeMillis()
            val deletes = operations.filter {
                it.action == "delete_items" && it.state.lowercase() == "done"
            }
            Logger2.get().w(logTag, "Delete operations read: ${deletes.size}")
            db.runInTransaction {
                BackendItemProcessor.INSTANCE.markDeleted(
                    deletes,
                    db.timelineDao()
                )
            }
            totalCount += deletes.size
            totalUpdateOperationsDbTime += System.currentTimeMillis() - t2
            // The timestamp advances over every operation on the page, not only applied deletes,
            // so skipped operations are not requested again.
            lastUpdatedAt = max(lastUpdatedAt, operations.maxOf { it.createdAt })
            if (lastUpdatedAt > 0L) prefs.operationsLastUpdatedAt = lastUpdatedAt
            page++
        }
        Logger2.get().w(logTag, "Total delete operations applied: $totalCount")
        Logger2.get().d(logTag, "Update operations in db took $totalUpdateOperationsDbTime")
        Logger2.get().d(logTag, "Last updated photos at $lastUpdatedAt")
    }


    /**
     * Set at construction, so the tag already holds its isMainAccount suffix when subscribe first
     * logs.
     */
    private val logTag = "PhFetchBackendPhotos" + ModeSuffix.getSuffix(isMainAccount)
}
