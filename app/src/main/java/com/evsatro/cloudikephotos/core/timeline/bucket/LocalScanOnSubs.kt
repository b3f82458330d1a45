/*
 * Scans the device media store into the photo database as an RxJava Completable source. subscribe
 * keeps the emitter and runs the scan. For each media container, the store is read in pages of 100
 * rows, and each row becomes a LocalScanItem. The item's timestamps and size are checked against
 * the file on disk and against earlier database rows. Files whose content looks changed are hashed
 * and read for EXIF location in parallel, and each page is then passed to PhotoLocalScanHelper.
 * The emitter's isDisposed flag is polled between containers, pages, cursor rows and 32 KiB reads,
 * so a disposed subscriber stops the scan early.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket

import android.Manifest
import android.content.ContentResolver
import android.os.Bundle
import android.database.Cursor
import android.graphics.Point
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.network2.DigestHelper
import unnamed.PermissionsKt.arePermissionsGranted
import com.evsatro.logging.Logger
import com.evsatro.logging.LoggerProvider
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * One scan per subscribe call. The emitter field is set at the start of subscribe, and every later
 * step reads it for cancellation, so the private methods must not run before subscribe.
 */
internal class LocalScanOnSubs : CompletableOnSubscribe {
    companion object {
        private const val TAG = "PhFetchGalleryOnSubs"
        /**
         * A getter rather than a stored value, so LoggerProvider is asked for the logger on each
         * use.
         */
        private val logger: Logger
            get() = LoggerProvider.getLogger()
        /**
         * Only this permission blocks the scan. ACCESS_MEDIA_LOCATION is checked separately and
         * only produces a warning.
         */
        private val requiredPermissions: List<String> =
            listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /**
         * Rows are dropped if their known width is below 320 or their known height is below 240. A
         * dimension of 0 counts as unknown and never drops a row.
         */
        private val minDimensions: Point = Point(320, 240)
        val minimumWidthOrHeight: Point
            get() = minDimensions
        /**
         * Ten years of 365 days: 3,650 × 86,400,000 = 315,360,000,000 ms. fixTimestamps uses it to
         * set the limits that decide whether a timestamp is in seconds or microseconds.
         */
        private val timestampTolerance: Long = TimeUnit.DAYS.toMillis(365L) * 10L

        /** A media query page as query arguments (Android 11+). */
        @JvmStatic
        fun pageArgs(selection: String?, selectionArgs: Array<String?>?, sortOrder: String, limit: Int, offset: Int): Bundle = Bundle().apply {
            // The sort order passed here has no LIMIT/OFFSET suffix, because paging travels in
            // QUERY_ARG_LIMIT and QUERY_ARG_OFFSET. Null selection and selection args mean every
            // row of the collection.
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
        }
    }

    private lateinit var emitter: CompletableEmitter
    private val photoDatabase: PhotoDatabase by lazy { PhotoManager.INSTANCE.getDatabase(false) }

    /**
     * Elapsed time is logged only on success. Any Throwable from the scan, including a
     * CancellationException thrown during hashing, is passed on through emitter.onError.
     */
    override fun subscribe(emitter: CompletableEmitter) {

        logger.info(TAG, "Start reading from local gallery on thread ${Thread.currentThread().name}")
        this.emitter = emitter
        try {
            val start = System.currentTimeMillis()
            scanGallery()
            val time = System.currentTimeMillis() - start
            logger.verbose(TAG, "Local gallery scan took: $time")
            emitter.onComplete()
        } catch (e: Throwable) {
            logger.verbose(TAG, "Error reading local gallery", e)
            emitter.onError(e)
        } finally {
            logger.info(TAG, "Finished reading from local gallery.")
        }
    }

    @Throws(InterruptedException::class)
    private fun scanGallery() {
        // Without this permission the scan stops before touching the database: no cleanup, no
        // container scan and no reset.
        val requiredPermissionsGranted = arePermissionsGranted(PhotoManager.INSTANCE.context, requiredPermissions)
        if (!requiredPermissionsGranted) {
            logger.error(
                TAG,
                "Some or all of the REQUIRED permissions denied, finished: $requiredPermissions"
            )
            emitter.onError(IllegalStateException("Permission denied"))
            return
        }

        if (Build.VERSION.SDK_INT >= 29) {
            val optionalPermission = Manifest.permission.ACCESS_MEDIA_LOCATION
            val optionalPermissions = listOf(optionalPermission)
            val optionalPermissionsGranted = arePermissionsGranted(PhotoManager.INSTANCE.context, optionalPermissions)
            if (!optionalPermissionsGranted) {
                logger.warn(TAG, "Optional permission denied: $optionalPermission")
            }
        }

        // The database cleanup runs once, before any container is scanned, so it always comes
        // before the first page is written.
        PhotoLocalScanHelper.instance.cleanupDatabase(photoDatabase)

        val local = MediaTypeContainers.getContainers()

        // Containers are scanned one after another. A cancellation seen during one container's
        // scan still lets that scanMediaType call return, and the loop breaks at the next check.
        for (container in local) {
            val scanStart = System.currentTimeMillis()
            scanMediaType(container)
            logger.debug(TAG, "Scanning took " + (System.currentTimeMillis() - scanStart))
            if (emitter.isDisposed) {
                logger.info(TAG, "Scanning cancelled")
                break
            }
        }
        // resetLocalScan runs only when every container finished without emitter.isDisposed returning
        // true.
        if (!emitter.isDisposed) {
            PhotoLocalScanHelper.instance.resetLocalScan(photoDatabase)
        }
    }

    @Throws(InterruptedException::class)
    private fun scanMediaType(mediaCollection: MediaCollection) {
        // The returned value is discarded.
        zeroTimestamp()
        // Page size. Each iteration asks for at most this many rows, starting at iteration × 100.
        val sizeLimit = 100
        val mediaUri = mediaCollection.getMediaUri()
        val projection = arrayOf(
            "_data",
            "mime_type",
            "bucket_id",
            "date_modified",
            "date_added",
            "datetaken",
            "width",
            "height",
            "_size",
            "_id"
        )
        // No filter: every row of the collection's URI is read.
        val selection = null as String?
        val selectionArgs = null as Array<String?>?

        var iteration: Int = 0
        while (true) {
            val iterationOffset = iteration * sizeLimit
            // Paging is appended to the sort clause: page 2 uses LIMIT 100 OFFSET 200. The loop
            // only ends on a null or empty cursor, a null result from readCursorItems, or
            // emitter.isDisposed returning true.
            val sortOrder = "datetaken DESC" + " LIMIT $sizeLimit OFFSET $iterationOffset"
            // From Android 11 the media provider takes paging only as query arguments.
            val localScanItems = (if (Build.VERSION.SDK_INT >= 30) PhotoManager.INSTANCE.context.contentResolver.query(
                mediaUri, projection, pageArgs(selection, selectionArgs, "datetaken DESC", sizeLimit, iterationOffset), null
            ) else PhotoManager.INSTANCE.context.contentResolver.query(
                mediaUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )).use { cursor ->
                when {
                    // A null cursor or an empty page ends this container. Running past the last
                    // row yields an empty cursor, which is the normal way the loop ends.
                    cursor == null -> null

                    cursor.count <= 0 -> {
                        logger.verbose(TAG, "No items found of type $mediaCollection")
                        null
                    }

                    emitter.isDisposed -> {
                        logger.info(TAG, "Fetching items cancelled")
                        null
                    }

                    else -> readCursorItems(cursor, mediaCollection)
                }
            }
            logger.verbose(TAG, "Bunch of items prepared ($mediaCollection): ${localScanItems?.size}")
            if (localScanItems == null) {
                return
            }
            // Items are corrected and flagged one by one, then files are read, then the whole page
            // is written to the database. The database write happens only after every file read
            // for the page has finished.
            val items = prepareItems(localScanItems)
            val readItems = readItemFiles(items)
            PhotoLocalScanHelper.instance.scanLocalItems(readItems, photoDatabase)
            logger.verbose(TAG, "Bunch of items added to db: ${readItems.size}")
            if (emitter.isDisposed) {
                break
            }
            iteration++
        }
        // Reached only through the break after a disposed check. The null-result path returns
        // before it.
        logger.info(TAG, "Fetching items cancelled")
    }

    private fun readCursorItems(
        cursor: Cursor,
        mediaCollection: MediaCollection
    ): List<LocalScanItem>? {
        // getColumnIndexOrThrow fails for the whole page if the provider lacks a projected column.
        // That failure escapes to subscribe as an error instead of being caught per row.
        val DATA_COL = cursor.getColumnIndexOrThrow("_data")
        val MIME_COL = cursor.getColumnIndexOrThrow("mime_type")
        val BUCKET_ID_COL = cursor.getColumnIndexOrThrow("bucket_id")
        val DATE_TAKEN_COL = cursor.getColumnIndexOrThrow("datetaken")
        val DATE_ADDED_COL = cursor.getColumnIndexOrThrow("date_added")
        val DATE_MODIFIED_COL = cursor.getColumnIndexOrThrow("date_modified")
        val WIDTH_COL = cursor.getColumnIndexOrThrow("width")
        val HEIGHT_COL = cursor.getColumnIndexOrThrow("height")
        val SIZE_COL = cursor.getColumnIndexOrThrow("_size")
        val ID_COL = cursor.getColumnIndexOrThrow("_id")
        // Sized to the full page, although rows that are too small or throw an error are left out,
        // so the list can end up shorter.
        val items: MutableList<LocalScanItem> = ArrayList(cursor.count)
        while (cursor.moveToNext()) {
            try {
                // Returning null instead of the partial list tells scanMediaType to stop this
                // container without writing the rows read so far.
                if (emitter.isDisposed) {
                    logger.info(TAG, "Fetching items cancelled")
                    return null
                }
                val _id = cursor.getLong(ID_COL)
                val path = cursor.getString(DATA_COL)
                val bucketId = cursor.getString(BUCKET_ID_COL)
                // datetaken is kept as read, while date_added and date_modified are multiplied by
                // 1000, which treats those two as seconds. For example, a date_added of
                // 1,600,000,000 becomes 1,600,000,000,000.
                val takenAt = cursor.getLong(DATE_TAKEN_COL)
                val addedAt = cursor.getLong(DATE_ADDED_COL) * 1000L
                val lastModifiedAt = cursor.getLong(DATE_MODIFIED_COL) * 1000L
                val width = cursor.getInt(WIDTH_COL)
                val height = cursor.getInt(HEIGHT_COL)
                val fileSize = cursor.getLong(SIZE_COL)
                val mimeType = cursor.getString(MIME_COL)
                val localScanItem = LocalScanItem(
                    _id,
                    path,
                    bucketId,
                    takenAt,
                    addedAt,
                    lastModifiedAt,
                    0.0,
                    0.0,
                    width,
                    height,
                    fileSize,
                    mimeType,
                    mediaCollection.mediaType,
                    false,
                    null
                )
                logger.verbose(TAG, "Local scan item prepared: $localScanItem")
                val w = localScanItem.width
                val h = localScanItem.height
                // && binds tighter than ||, so a row is skipped when either side alone is too
                // small. For example, 300×1000 is skipped because 300 < 320, 0×100 is skipped
                // because 100 < 240, and 0×0 is kept.
                if (w > 0 && w < minDimensions.x || h > 0 && h < minDimensions.y) {
                    logger.verbose(TAG, "Too small dimensions. Skipping item: $localScanItem")
                    continue
                }
                items.add(localScanItem)
            } catch (ex: Throwable) {
                logger.verbose(TAG, "Error occurred during processing item", ex)
            }
        }
        return items
    }

    /**
     * Items pass through in order. An item whose timestamps or size cannot be repaired is dropped,
     * and every remaining item gets its isFileContentModified flag set.
     */
    private fun prepareItems(items: List<LocalScanItem>): List<LocalScanItem> {
        val readyItems: MutableList<LocalScanItem> = ArrayList(items.size)
        val timelineDao = photoDatabase.timelineDao()
        for (item in items) {
            // A new provider per item, so database lookups are made only when a fallback or
            // content check needs them, and at most once per item.
            val lazyDataProvider = LazyDataProvider(item, timelineDao)
            val timestampsFixed = fixTimestamps(item, lazyDataProvider)
            if (!timestampsFixed) {
                logger.warn(TAG, "Skipping: can't fix one or more timestamps or size of item $item")
                continue
            }
            resolveContentReading(item, lazyDataProvider)
            readyItems.add(item)
        }
        return readyItems
    }

    /**
     * Mutates the item in place and returns false only when a required value has no usable
     * fallback. A file that does not exist reports lastModified and length as 0, which sends every
     * check to its database fallback.
     */
    private fun fixTimestamps(item: LocalScanItem, lazyData: LazyDataProvider): Boolean {
        fun isValidTimestamp(timestamp: Long): Boolean {
            // Any value of 10,000 or less is treated as missing or bogus, whatever its unit.
            return timestamp > 10000L
        }

        var fileModifiedAt = lazyData.file.lastModified()
        val fileSize = lazyData.file.length()
        // takenAt falls back first to the file's modification time and then to the photo master's
        // createdOrigAt. The file time is preferred whenever it is valid.
        if (!isValidTimestamp(item.takenAt)) {
            var message = "takenAt timestamp is invalid: ${item.takenAt};"
            if (isValidTimestamp(fileModifiedAt)) {
                message += " using fileModifiedAt: $fileModifiedAt; item was: $item"
                logger.warn(TAG, message)
                item.takenAt = fileModifiedAt
            } else {
                message += " fileModifiedAt is invalid: ${describeFileState(lazyData.file)};"
                val pm = lazyData.photoMasterEntity
                if (pm == null || !isValidTimestamp(pm.createdOrigAt)) {
                    message += " photoMasterEntity is null or contains invalid value: $pm, " +
                            "item's timestamp can't be fixed, skipping item $item"
                    logger.error(TAG, message)
                    return false
                } else {
                    message += " reusing old value from photoMasterEntity: $pm; item was: $item"
                    logger.warn(TAG, message)
                    item.takenAt = pm.createdOrigAt
                }
            }
        }
        // addedAt uses the same order, except that the second fallback is the stored local file's
        // addedAt.
        if (!isValidTimestamp(item.addedAt)) {
            var message = "addedAt timestamp is invalid: ${item.addedAt};"
            if (isValidTimestamp(fileModifiedAt)) {
                message += " using fileModifiedAt: $fileModifiedAt; item was: $item"
                logger.warn(TAG, message)
                item.addedAt = fileModifiedAt
            } else {
                message += " fileModifiedAt is invalid: ${describeFileState(lazyData.file)};"
                val localFileEntity = lazyData.localFileEntity
                if (localFileEntity == null || !isValidTimestamp(localFileEntity.addedAt)) {
                    message += " localFileEntity is null or contains invalid value: " +
                            "$localFileEntity, timestamp can't be fixed, skipping item $item"
                    logger.error(TAG, message)
                    return false
                } else {
                    message += " reusing old value from localFileEntity: $localFileEntity; item was: $item"
                    logger.warn(TAG, message)
                    item.addedAt = localFileEntity.addedAt
                }
            }
        }
        // modifiedAt is replaced whenever it differs from the file's time, not only when it is
        // invalid, so the file on disk wins over the media store. The stored value is used only
        // when the file time is 10,000 or less.
        if (item.modifiedAt != fileModifiedAt) {
            var message = "modifiedAt ${item.modifiedAt} not equal to " +
                    "fileModifiedAt: $fileModifiedAt;"
            if (isValidTimestamp(fileModifiedAt)) {
                message += " using fileModifiedAt; item was: $item"
                logger.warn(TAG, message)
                item.modifiedAt = fileModifiedAt
            } else {
                message += " fileModifiedAt is invalid: ${describeFileState(lazyData.file)};"
                val localFileEntity = lazyData.localFileEntity
                if (localFileEntity == null || !isValidTimestamp(localFileEntity.modifiedAt)) {
                    message += " localFileEntity is null or contains invalid value: " +
                            "$localFileEntity, timestamp can't be fixed, skipping item $item"
                    logger.error(TAG, message)
                    return false
                } else {
                    message += " reusing old value from local-file entity: $localFileEntity; item was: $item"
                    logger.warn(TAG, message)
                    item.modifiedAt = localFileEntity.modifiedAt
                }
            }
        }
        val upperLimit = System.currentTimeMillis() + timestampTolerance
        // This is the upper limit divided by 1000, not a separate lower bound. If now is
        // 1,700,000,000,000 ms, upperLimit is 2,015,360,000,000 and lowerLimit is 2,015,360,000.
        val lowerLimit = (System.currentTimeMillis() + timestampTolerance) / 1000L
        // Using the limits above, a takenAt of 1,600,000,000 falls below lowerLimit and is
        // multiplied to 1,600,000,000,000. A takenAt of 1,600,000,000,000,000 exceeds upperLimit
        // and is divided to 1,600,000,000,000.
        if (item.takenAt > upperLimit) {
            logger.warn(
                TAG, "takenAt timestamp is in microseconds, dividing by 1000. " +
                        "Item was: $item; upperLimit: $upperLimit"
            )
            item.takenAt = item.takenAt / 1000L
        } else if (item.takenAt < lowerLimit) {
            logger.warn(
                TAG, "takenAt timestamp is seconds, multiplying by 1000. " +
                        "Item was: $item; lowerLimit: $lowerLimit"
            )
            item.takenAt = item.takenAt * 1000L
        }
        // addedAt and modifiedAt get only the microsecond check. No seconds-to-milliseconds
        // scaling is applied to them here.
        if (item.addedAt > upperLimit) {
            logger.warn(
                TAG, "addedAt timestamp is in microseconds, dividing by 1000. " +
                        "Item was: $item; upperLimit: $upperLimit"
            )
            item.addedAt = item.addedAt / 1000L
        }
        if (item.modifiedAt > upperLimit) {
            logger.warn(
                TAG, "modifiedAt timestamp is in microseconds, dividing by 1000. " +
                        "Item was: $item; upperLimit: $upperLimit"
            )
            item.modifiedAt = item.modifiedAt / 1000L
        }
        // The file length replaces the media store size whenever the two differ and the length is
        // positive. The photo attribute's stored size is used only when the file reports 0.
        if (item.size != fileSize) {
            var message = "item.size ${item.size} not equal to fileSize $fileSize;"
            if (fileSize > 0L) {
                message += " using fileSize; item was $item"
                logger.warn(TAG, message)
                item.size = fileSize
            } else {
                message += " fileSize is invalid: ${describeFileState(lazyData.file)};"
                val photoAttrEntity = lazyData.photoAttrEntity
                if (photoAttrEntity == null || photoAttrEntity.size <= 0L) {
                    message += " photoAttrEntity is null or contains invalid value: $photoAttrEntity, " +
                            "item.size can't be fixed, skipping item $item"
                    logger.error(TAG, message)
                    return false
                } else {
                    message += " reusing old size from photoAttrEntity: $photoAttrEntity; item was: $item"
                    logger.warn(TAG, message)
                    item.size = photoAttrEntity.size
                }
            }
        }
        return true
    }

    /**
     * Any missing stored entity forces a full content read, because there is nothing to compare
     * with. Only when both stored rows exist does the comparison decide.
     */
    private fun resolveContentReading(item: LocalScanItem, lazyData: LazyDataProvider) {
        val localFileEntity = lazyData.localFileEntity
        if (localFileEntity == null) {
            item.isFileContentModified = true

            logger.verbose(
                TAG,
                "File content reading required because there is no local file entity. Item: $item"
            )
            return
        }
        val photoAttrEntity = lazyData.photoAttrEntity
        if (photoAttrEntity == null) {
            item.isFileContentModified = true
            logger.verbose(
                TAG,
                "File content reading required because there is no photo-attr entity. Item: $item"
            )
            return
        }
        val isContentChanged = isContentChanged(item, localFileEntity, photoAttrEntity)
        item.isFileContentModified = isContentChanged
    }

    private fun isContentChanged(
        item: LocalScanItem,
        localFileEntity: LocalFileEntity,
        photoAttrEntity: PhotoAttrEntity
    ): Boolean {
        // Compares the values already corrected by fixTimestamps. A size or modification time that
        // was taken from these same entities as a fallback always matches here.
        val isSizeChanged = photoAttrEntity.size != item.size
        val isModificationTimeChanged = localFileEntity.modifiedAt != item.modifiedAt
        return if (isSizeChanged || isModificationTimeChanged) {
            logger.verbose(
                TAG, "File content reading required because isSizeChanged=$isSizeChanged, " +
                        "isModificationTimeChanged=$isModificationTimeChanged. Item: $item, " +
                        "local-file: $localFileEntity, photo-attr: $photoAttrEntity"
            )
            true
        } else {
            false
        }
    }

    /**
     * Blocks the caller until every item's coroutine finishes. awaitAll returns results in input
     * order, so the returned list keeps the page's order.
     */
    @Throws(InterruptedException::class)
    private fun readItemFiles(items: List<LocalScanItem>): List<LocalScanItem> =
        runBlocking {
            logger.verbose(TAG, "Reading file content for photos: ${items.size}")
            val start = System.currentTimeMillis()
            var filesCount = 0
            var totalSize = 0L

            val deferredList = items.map { scanItem ->
                async(context = Dispatchers.IO) {
                    // Unflagged items skip file access entirely and keep their checksum and
                    // coordinates as they were.
                    if (scanItem.isFileContentModified) {
                        val startTime = System.currentTimeMillis()
                        val metaData = try {
                            val file = File(scanItem.path)
                            // A missing, unreadable or empty file yields no checksum and no
                            // location, but the item is still returned and written.
                            if (!file.exists() || !file.canRead() || file.length() <= 0L) {
                                logger.error(
                                    TAG,
                                    "File can't be accessed: ${describeFileState(file)}"
                                )
                                Pair(null, null)
                            } else {
                                val checksum = calculateChecksum(file)
                                val latLong = readLatLongOf(file)
                                Pair(checksum, latLong)
                            }
                        } catch (ex: CancellationException) {
                            throw ex
                        } catch (ex: Exception) {
                            logger.verbose(TAG, "Exception caught during digest calculation", ex)
                            Pair(null, null)
                        }
                        val (checksum, latLong) = metaData
                        // ExifInterface.getLatLong returns a two-element array of latitude then
                        // longitude, or null when the file has no usable GPS tags.
                        if (latLong != null) {
                            logger.verbose(
                                TAG, "LatLong retrieved. " +
                                        "File: '${File(scanItem.path).absolutePath}'; " +
                                        "Latitude: ${latLong[0]} Longitude: ${latLong[1]}"
                            )
                            scanItem.latitude = latLong[0]
                            scanItem.longitude = latLong[1]
                        } else {
                            logger.verbose(
                                TAG, "LatLong failed to retrieve. " +
                                        "File: '${File(scanItem.path).absolutePath}'"
                            )
                        }
                        if (checksum != null) {
                            // The raw digest bytes are stored on the item as the string from
                            // DigestHelper.toSha1String. The item's checksum field is set only
                            // when hashing finished.
                            val checksumSting = DigestHelper.INSTANCE.toSha1String(checksum)
                            val timeSpent = System.currentTimeMillis() - startTime
                            logger.verbose(
                                TAG, "Checksum calculated. " +
                                        "File: '${File(scanItem.path).absolutePath}'; " +
                                        "time: $timeSpent; size: ${File(scanItem.path).length()}; " +
                                        "checksum: '$checksumSting'; " +
                                        "on thread ${Thread.currentThread().name}"
                            )

                            totalSize += File(scanItem.path).length()
                            filesCount++
                            scanItem.checksum = checksumSting
                            // The time spent is counted only for hashed files. Unread files and
                            // failed reads report 0, so the summed thread time covers only
                            // successful checksums.
                            LocalItemChecksumInfo(scanItem, timeSpent)
                        } else {
                            LocalItemChecksumInfo(scanItem, 0L)
                        }
                    } else {
                        LocalItemChecksumInfo(scanItem, 0L)
                    }
                }
            }
            val results = deferredList.awaitAll()
            var sumThreadTime = 0L
            val readyToUpdate = results.map {
                // Adds up the per-item times from the parallel reads. Because they overlap, the
                // sum can exceed totalTime.
                sumThreadTime += it.timeSpent
                it.localScanItem
            }
            val totalTime = System.currentTimeMillis() - start
            logger.verbose(
                TAG, "Total files: $filesCount; total time: $totalTime; " +
                        "total size: $totalSize; " + "on thread ${Thread.currentThread().name}"
            )
            logger.verbose(TAG, "Sum thread time: $sumThreadTime")
            readyToUpdate
        }

    @Throws(Throwable::class)
    private fun calculateChecksum(file: File): ByteArray {
        // The whole file is streamed through a single SHA1 digest from DigestHelper. use closes
        // the stream even when the cancellation exception is thrown.
        val digest = DigestHelper.INSTANCE.getDigest("SHA1", false)
        val byteArray = ByteArray(32 * 1024)
        FileInputStream(file).use {
            while (true) {
                // emitter.isDisposed is checked before each 32 KiB read, so a long file stops mid-read
                // by throwing CancellationException.
                if (emitter.isDisposed) {
                    throw CancellationException("Cancelled checksum calculation for file " + file.absolutePath)
                }
                val bytes = it.read(byteArray)
                // read returns -1 at end of file. A 0-byte read adds nothing and the loop
                // continues.
                if (bytes < 0) {
                    break
                }
                digest.update(byteArray, 0, bytes)
            }
        }
        return digest.digest()
    }

    @Throws(IOException::class)
    private fun readLatLongOf(file: File): DoubleArray? {
        // May throw IOException on unreadable files. The caller treats that like any other read
        // error and drops both checksum and location.
        val exifInterface = ExifInterface(file)
        return exifInterface.latLong
    }

    /**
     * Used only inside log messages to show why a file time, size or read was rejected. It queries
     * the file system again each time it is called.
     */
    private fun describeFileState(file: File): String {
        return "path: '${file.path}', lastModified: ${file.lastModified()}, " +
                "exists: ${file.exists()}, isFile: ${file.isFile}, canRead: ${file.canRead()}"
    }

    // Always returns 0; the result is not used.
    private fun zeroTimestamp(): Long {
        return 0L
    }

    /**
     * Pairs an item with the milliseconds spent hashing it, so readItemFiles can total the
     * per-item times after awaitAll.
     */
    private data class LocalItemChecksumInfo(
        val localScanItem: LocalScanItem,
        val timeSpent: Long,
    )

    /**
     * Lookups are chained by dependency: the attribute row needs the local file row's attrId, and
     * the master row needs the attribute row's autoId. If an earlier row is null, the later ones
     * are null with no query. Unsynchronized lazies fit because prepareItems uses each provider on
     * one thread only.
     */
    private data class LazyDataProvider(
        val item: LocalScanItem,
        val timelineDao: TimelineDao,
    ) {
        val file: File by lazy(LazyThreadSafetyMode.NONE) { File(item.path) }

        val localFileEntity: LocalFileEntity? by lazy(LazyThreadSafetyMode.NONE) {
            // Looked up by the media store path, so a file that was moved or renamed finds no
            // stored row and is flagged for a content read.
            timelineDao.findLocalFile(item.path)
        }
        val photoAttrEntity: PhotoAttrEntity? by lazy(LazyThreadSafetyMode.NONE) {
            localFileEntity?.let { lfe ->
                timelineDao.findPhotoAttrById(lfe.attrId)
            }
        }
        val photoMasterEntity: PhotoMasterEntity? by lazy(LazyThreadSafetyMode.NONE) {
            photoAttrEntity?.let { pae ->
                timelineDao.findPhotoByAttrId(pae.autoId)
            }
        }
    }
}
