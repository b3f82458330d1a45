/*
 * Uploads one photo through a storage-object API in three steps: handleItem asks the backend to
 * create an object, uploadStorageObject sends the file in parts of up to MAX_CHUNK_SIZE bytes,
 * each to its own fetched link, and then commits them with an "add_items" operation that
 * waitForOperation polls until it has a result. Cancel or pause checks between network steps throw
 * UploadCancelledException. During a part's body write, ContentRequestBody reports bytes to a
 * ProgressObserver, which stops the write on cancel or pause and stores any error;
 * checkUploadError rethrows that error after the HTTP call. Each handleItem call overwrites
 * uploaderItem, TAG, progress and the one shared chunkBuffer, so calls on one instance rely on
 * running one after another.
 */
package com.evsatro.cloudikephotos.core.upload.legacy

import com.evsatro.cloudikephotos.network.PhotoApi
import com.evsatro.cloudikephotos.api.dto.BackendItem
import com.evsatro.cloudikephotos.api.dto.ClientDataDto
import com.evsatro.cloudikephotos.api.dto.GeoDto
import com.evsatro.cloudikephotos.api.dto.OperationDto
import com.evsatro.cloudikephotos.api.dto.OperationRequest
import com.evsatro.cloudikephotos.api.dto.StorageObjCreateReq
import com.evsatro.cloudikephotos.api.dto.StorageObjCreateResp
import com.evsatro.cloudikephotos.api.dto.StorageObjCreateRespConflict
import com.evsatro.cloudikephotos.api.dto.OperationItemIdsKt.collectItemIds
import com.evsatro.cloudikephotos.network.RetryPolicyKt.withRetry
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.upload.LoadFileException
import com.evsatro.cloudikephotos.core.upload.UploadCancelledException
import com.evsatro.logging.Logger2
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import retrofit2.HttpException
import retrofit2.Response
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Allows to upload photos to given profile via Legacy Photos (Objects) API.
 */
class LegacyPhotoUploader constructor(
    private val uploaderId: Int,
    private val uploaderWrapper: UploadWorker
) : UploadHandler {

    companion object {
        /**
         * 5,242,880 bytes, which is both the part size and the length of chunkBuffer; a 12 MiB
         * file goes up as parts of 5 MiB, 5 MiB and 2 MiB.
         */
        const val MAX_CHUNK_SIZE: Int = 5 * 1024 * 1024 // 5M

        /**
         * Applies only to the connect and read timeouts of the part-upload client.
         */
        private const val NETWORK_TIMEOUT = 30 // sec.

        /**
         * Milliseconds slept between operation polls in waitForOperation.
         */
        private const val OPERATION_CHECK_PERIOD: Long = 1000 // 1 sec
    }

    /**
     * Client for the JSON API calls behind evsatroService; logs request lines and response
     * codes only.
     */
    private val loggingClient: OkHttpClient by lazy {
        val logger = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { msg ->
            Logger2.logger.info(TAG, msg)
        }).setLevel(HttpLoggingInterceptor.Level.BASIC)

        PhotoManager.INSTANCE.buildHttpClientBuilder()
            .addInterceptor(logger)
            .build()
    }

    /**
     * Sends the part bodies; HEADERS level logs request and response headers but not bodies, so
     * chunk bytes never reach the log.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy {
        val logger = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { msg ->
            Logger2.logger.info(TAG, msg)
        }).setLevel(HttpLoggingInterceptor.Level.HEADERS)

        PhotoManager.INSTANCE.buildHttpClientBuilder()
            .addInterceptor(logger)
            .connectTimeout(NETWORK_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(NETWORK_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit PhotoApi used for every JSON call here: object create, part link, commit, operation
     * poll and item fetch.
     */
    private val evsatroService by lazy {
        PhotoManager.INSTANCE.createRetrofitBuilder()
            .client(loggingClient)
            .build()
            .create(PhotoApi::class.java)
    }

    /**
     * Reset to 0 at the start of each item, set to the chunk size by the first ProgressObserver
     * created while it is 0, and set back to 0 by onComplete.
     */
    private var progress: Int = 0
    /**
     * Allocated on the first part and reused for every part of every item; readChunk fills it and
     * ContentRequestBody sends it.
     */
    private val chunkBuffer: ByteArray by lazy {
        ByteArray(MAX_CHUNK_SIZE)
    }

    private lateinit var uploaderItem: UploadHandler.UploaderItem
    /**
     * Rebuilt for each item; the lazy clients' logging lambdas read it at log time, so logging
     * before the first handleItem would fail on the uninitialised lateinit.
     */
    private lateinit var TAG: String

    override fun handleItem(item: UploadHandler.UploaderItem) {

        // For example, uploaderId 3 in the foreground gives the tag "PhUploadOld-3F-".
        val wasForegroundSuffix = if (uploaderWrapper.isForeground()) "F" else ""
        TAG = "PhUploadOld-$uploaderId$wasForegroundSuffix-"

        // Fails with IllegalArgumentException before any state changes or network calls.
        require(item.file.path.isNotBlank()) {
            "File path is blank in uploaderItem: $item"
        }

        uploaderItem = item
        Logger2.logger.info(TAG, "Start uploading item $uploaderItem")

        progress = 0
        // The geocode result may be null; buildUploadRequest passes it on as is.
        val geo = uploaderWrapper.reverseGeocode(
            uploaderItem.attr.latitude,
            uploaderItem.attr.longitude
        )

        if (isCancelRequested() || isPauseRequested()) throw UploadCancelledException()
        val request = buildUploadRequest(geo)
        var resp: Response<ResponseBody> = evsatroService
            .requestStorageUpload(PhotoManager.INSTANCE.token, getStorageId(), request)
            .blockingGet()
        if (isCancelRequested() || isPauseRequested()) throw UploadCancelledException()
        // 409 means the backend already holds this object: the item in the conflict body is marked
        // done and no bytes are uploaded.
        if (resp.code() == 409) {
            val gson = Gson()
            val errResp = resp.errorBody()?.string()
            // errResp must not be null, otherwise NPE is thrown
            Logger2.logger.info(
                TAG, "Server returned 409 conflict for $uploaderItem" +
                        "; error response body: $errResp"
            )

            val r = gson.fromJson(
                errResp,
                StorageObjCreateRespConflict::class.java
            )
            uploaderWrapper.markDone(r.getDetail().item)
        } else {
            // Any other non-2xx reply throws HttpException; a success body is parsed into the
            // create response that drives the part uploads.
            if (!resp.isSuccessful) {
                throw HttpException(resp)
            }
            val gson = Gson()
            val body = resp.body()?.string()
            val storageObjResp = gson.fromJson(
                body,
                StorageObjCreateResp::class.java
            )
            uploadStorageObject(storageObjResp)
        }
    }

    private fun uploadStorageObject(resp: StorageObjCreateResp) {
        val file = File(uploaderItem.file.path)

        var remained = file.length()
        var partNum = 0

        // Trace for 12,582,912 bytes: part 0 at offset 0 sends 5,242,880 bytes and leaves
        // 7,340,032; part 1 at 5,242,880 leaves 2,097,152; part 2 at 10,485,760 sends 2,097,152
        // and leaves a negative remainder, ending the loop. An empty file sends no parts and goes
        // straight to the commit.
        while (remained > 0) {
            // MAX_CHUNK_SIZE is widened before the multiply, so offsets past 2 GiB do not overflow
            // Int.
            val offset = partNum * MAX_CHUNK_SIZE.toLong()

            val size: Int = if (remained > MAX_CHUNK_SIZE) {
                MAX_CHUNK_SIZE
            } else {
                remained.toInt()
            }

            val fileSize: Long = file.length()
            val part =
                FilePartDescriptor(file, partNum, offset, size, fileSize)
            // A cancellation inside uploadPart ends this method without the commit; it and an
            // IOException reach the caller.
            try {
                uploadPart(resp.getId(), part)
            } catch (ex: UploadCancelledException) {
                throw ex
            } catch (ex: IOException){
                throw ex
            }

            if (isCancelRequested() || isPauseRequested()) throw UploadCancelledException()
            partNum++
            remained -= MAX_CHUNK_SIZE
        }

        // The commit references the commit link href returned when the object was created.
        val op = OperationRequest(
            "add_items",
            listOf(resp.getLinks().getCommit().getHref()),
            "storage_object"
        )
        val storageObject: OperationDto = evsatroService
            .submitPhotoOperation(PhotoManager.INSTANCE.token, getStorageId(), op)
            .blockingGet()
        // Saving the operation id before polling is what lets waitForOperation read it with a
        // non-null assertion.
        uploaderItem.upload.setOperationId(storageObject.getId())
        getPhotoDatabase().phUploadDao().updatePhotoLink(uploaderItem.upload)
        Logger2.logger.info(TAG, "Operation received $storageObject")
        if (isCancelRequested() || isPauseRequested()) throw UploadCancelledException()
        waitForOperation()
    }

    private fun uploadPart(uploadId: String, partDescriptor: FilePartDescriptor) {
        // get upload link
        val pr = evsatroService.getStoragePart(
            PhotoManager.INSTANCE.token, getStorageId(), uploadId,
            (partDescriptor.partNum + 1).toString()
        )
            .blockingGet()
        if (isCancelRequested() || isPauseRequested()) throw UploadCancelledException()
        val size = readChunk(partDescriptor)
        if (isCancelRequested() || isPauseRequested()) throw UploadCancelledException()

        // Null when the link gives no Content-Type, in which case the body has no media type; the
        // loop below copies every non-null header, Content-Type included.
        val ct = pr.getUploadLink().getHeaders()?.get("Content-Type")
        val mt = if (ct != null) MediaType.parse(ct) else null
        val ho = ProgressObserver(partDescriptor.fileSize, size, partDescriptor.partNum)
        val cr = createRequestBody(mt, chunkBuffer, 0, size, ho)

        val builder = Request.Builder()
            .url(pr.getUploadLink().getUrl())
            .method(pr.getUploadLink().getMethod().toUpperCase(Locale.ROOT), cr)
        pr.getUploadLink().getHeaders()?.forEach { k, v ->
            if (v != null) {
                builder.addHeader(k, v)
            }
        }

        var response: okhttp3.Response? = null
        val time = System.currentTimeMillis()
        try {
            Logger2.logger.info(TAG, "Part upload started")
            // Blocks until the reply arrives; a write failure inside ContentRequestBody is
            // swallowed there and only recorded on the observer.
            response = httpClientWithoutLogger.newCall(builder.build()).execute()

            val doneMsg = "Part upload finished (time taken: " +
                    "${System.currentTimeMillis() - time})"
            Logger2.logger.info(TAG, doneMsg)
            if (!response!!.isSuccessful) {
                throw IOException("Unexpected code $response")
            }
            // Even on a 2xx reply, an error stored by the observer still fails the part.
            checkUploadError(ho)
            Logger2.logger.info(TAG, "Part uploaded successfully")
            response.body()?.let { body ->
                Logger2.logger.info(TAG, body.string())
            }
        } catch (ex: IOException) {
            val time2 = System.currentTimeMillis() - time
            Logger2.logger.warn(
                TAG,
                "Part upload failed (time taken: $time2); ${ex.message}"
            )
            // A stored observer error replaces the caught one: when a cancel disposes the write,
            // cancelAll makes execute throw IOException, but UploadCancelledException is what
            // reaches the caller.
            checkUploadError(ho)
            throw ex
        } finally {
            // Runs on every path so the response and its connection are released.
            response?.close()
        }
    }

    private fun onUploadDone() {
    }

    private fun buildUploadRequest(geo: GeoDto?): StorageObjCreateReq {
        val file = File(uploaderItem.file.path)
        val fileName: String = UploadWorker.dateFormat.format(
            Date(uploaderItem.file.takenAt)
        ) + "." + file.extension

        // Size and checksum come from the item's attributes, not from the file on disk.
        val size = uploaderItem.attr.size
        val photo = true

        val md5 = uploaderItem.attr.checksum

        val clientData = ClientDataDto(
            uploaderItem.file.path,
            uploaderItem.file.takenAt,
            uploaderItem.file.modifiedAt
        )
        return StorageObjCreateReq(
            photo, fileName, size, md5, clientData,
            geo
        )
    }

    private fun createRequestBody(
        mt: MediaType?,
        content: ByteArray?,
        offset: Int,
        size: Int,
        obs: Observer<Int>
    ): RequestBody {
        if (content == null) {
            throw NullPointerException("content == null")
        }

        // The client's dispatcher is passed so that its running calls
        // can be cancelled when the upload is disposed.
        val dispatcher = httpClientWithoutLogger.dispatcher()
        return ContentRequestBody(mt, content, offset, size, obs, dispatcher)
    }

    /**
     * Returns silently when no error is stored; a cancellation or IOException is rethrown as is,
     * and any other Throwable is wrapped in IOException.
     */
    private fun checkUploadError(obs: ProgressObserver) {
        if (obs.error is UploadCancelledException) {
            Logger2.logger.info(TAG, "UploadCancelledException detected")
            throw obs.error as UploadCancelledException
        } else if (obs.error is IOException) {
            Logger2.logger.info(
                TAG,
                "Upload error detected: ${obs.error?.javaClass?.simpleName}"
            )
            throw obs.error as IOException
        } else if (obs.error != null) {
            Logger2.logger.info(
                TAG,
                "Upload error detected: ${obs.error?.javaClass?.simpleName}"
            )
            throw IOException(obs.error)
        }
    }

    /**
     * Polls every OPERATION_CHECK_PERIOD until a result, a cancel or an interrupt. A result other
     * than status 200 throws an IOException. Pause alone does not stop polling. On cancel the photo
     * is marked DONE locally with no backend item.
     */
    private fun waitForOperation() {
        var operation: OperationDto? = null

        while (true) {
            operation = evsatroService.getOperation(
                PhotoManager.INSTANCE.token, getStorageId(),
                uploaderItem.upload.getOperationId()!!
            ).blockingGet()
            val result = operation?.getResult()

            if (result != null && result.getStatus() == 200) {
                // Only the first id is fetched, with withRetry around the item request, and that
                // backend item is marked done.
                val ids = collectItemIds(operation)
                if (ids.isNotEmpty()) {
                    val item: BackendItem =
                        withRetry(evsatroService.getPhotoItem(
                            PhotoManager.INSTANCE.token,
                            getStorageId(),
                            ids[0]
                        )).blockingGet()
                    uploaderWrapper.markDone(item)
                    Logger2.logger.info(
                        TAG,
                        "Photo upload done $uploaderItem"
                    )
                    onUploadDone()
                } else {
                    Logger2.logger.error(
                        TAG,
                        "Received operation for photo: $uploaderItem," +
                                " operation: $operation, but it does not contain any item ids;" +
                                " mark photo done without backend information."
                    )
                    uploaderItem.photo.uploadStatus = PhotoMasterEntity.UploadStatus2.DONE.name
                    getPhotoDatabase().timelineDao().updatePhotoMaster(uploaderItem.photo)
                }
                break
            } else if (result != null) {
                // The operation ended without success: the upload fails as a non-2xx reply does.
                throw IOException("Operation failed: $operation")
            } else if (isCancelRequested()) {
                Logger2.logger.warn(
                    TAG,
                    "Uploader interrupted while waiting operation to complete. " +
                            "Mark photo done without backend information. Photo: $uploaderItem, operation: $operation"
                )
                uploaderItem.photo.uploadStatus = PhotoMasterEntity.UploadStatus2.DONE.name
                getPhotoDatabase().timelineDao().updatePhotoMaster(uploaderItem.photo)
                break
            }
            try {
                val time = OPERATION_CHECK_PERIOD
                Logger2.logger.info(TAG, "Waiting for operation complete for $uploaderItem")
                Logger2.logger.debug(TAG, "Sleeping for $time millis")
                Thread.sleep(time)
            } catch (ignore: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
            if (isCancelRequested()) {
                Logger2.logger.warn(
                    TAG,
                    "Uploader interrupted while waiting operation to complete. " +
                            "Mark photo done without backend information. Photo: $uploaderItem, operation: $operation"
                )
                uploaderItem.photo.uploadStatus = PhotoMasterEntity.UploadStatus2.DONE.name
                getPhotoDatabase().timelineDao().updatePhotoMaster(uploaderItem.photo)
                break
            }
        }
    }

    private fun isCancelRequested() = uploaderWrapper.isCancelled()
    /**
     * Pause is read from shouldRetry and, like cancel, aborts the upload steps, though
     * waitForOperation ignores it.
     */
    private fun isPauseRequested() = uploaderWrapper.shouldRetry()

    private fun getStorageId() = PhotoManager.INSTANCE.getProfileId(false)
    private fun getPhotoDatabase(): PhotoDatabase = PhotoManager.INSTANCE.getDatabase(false)

    /**
     * skip may skip fewer bytes than asked, hence the loop; a single read may also return fewer
     * than part.size bytes, and that returned count, not part.size, becomes the body length.
     */
    private fun readChunk(part: FilePartDescriptor): Int {
        FileInputStream(part.file).use { fis ->
            try {
                var skipped: Long = 0
                while (skipped < part.offset) {
                    skipped += fis.skip(part.offset - skipped)
                }
                return fis.read(chunkBuffer, 0, part.size)
            } catch (e: IOException) {
                // File read failures reach the caller as LoadFileException rather than
                // IOException.
                throw LoadFileException(e)
            }
        }
    }

    /**
     * Writes the buffer range in 50 KiB frames, flushing after each and reporting the running byte
     * count to the observer, and stops early once the observer has disposed.
     */
    private class ContentRequestBody(
        private val mediaType: MediaType?,
        private val content: ByteArray,
        private val offset: Int,
        private val size: Int,
        observer: Observer<Int>,
        private val httpClientDispatcher: Dispatcher
    ) : RequestBody() {

        companion object {
            /**
             * 51,200 bytes; a 120,000-byte body goes out as frames of 51,200, 51,200 and 17,600.
             */
            private const val frame_size = 50 * 1024
        }

        private var disposable: Disposable? = null
        /**
         * SafeObserver requires onSubscribe before any other signal; disposing the disposable
         * handed to the ProgressObserver makes isDisposed true here.
         */
        private val progressSubject = io.reactivex.observers.SafeObserver<Int>(observer)

        override fun contentType(): MediaType? {
            return mediaType
        }

        override fun contentLength(): Long {
            return size.toLong()
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {

            // A repeated writeTo keeps the first disposable instead of subscribing the observer
            // again.
            if (disposable == null) {
                disposable = Disposables.empty()
                progressSubject.onSubscribe(disposable!!)
            }
            var i = 0
            try {
                while (i < size) {
                    val frameSize = if (size - i < frame_size) size - i else frame_size
                    sink.write(content, offset + i, frameSize)
                    sink.flush()
                    if (progressSubject.isDisposed) {
                        // Cancel the running HTTP calls
                        httpClientDispatcher.cancelAll()
                        break
                    }
                    i += frameSize
                    // Reports the cumulative count, for example 51,200, then 102,400, then
                    // 120,000.
                    progressSubject.onNext(i)
                }
                if (!progressSubject.isDisposed) {
                    progressSubject.onComplete()
                }
            } catch (e: IOException) {
                if (!progressSubject.isDisposed) {
                    progressSubject.onError(e)
                }
            }
        }
    }

    private data class FilePartDescriptor(
        val file: File,
        val partNum: Int,
        val offset: Long,
        val size: Int,
        val fileSize: Long
    )

    /**
     * Inner class, so it reads the uploader's progress and its cancel and pause checks.
     */
    private inner class ProgressObserver(
        private val fileSize: Long,
        chunkSize: Int,
        private val partNum: Int
    ) : Observer<Int> {
        var error: Throwable? = null
            private set
        private var disposable: Disposable? = null

        init {
            // Only the first observer created while progress is 0 sets it, so later parts keep the
            // earlier value until onComplete resets it.
            if (progress == 0) {
                progress = chunkSize
            }
        }

        override fun onNext(p: Int) {
            onProgress(p)
        }

        fun onProgress(p: Int) {
            // The disposable is set by onSubscribe at the start of writeTo, before any onNext, so
            // it is present here.
            if (isCancelRequested() || isPauseRequested()) {
                disposable!!.dispose()
            }
        }

        override fun onSubscribe(d: Disposable) {
            disposable = d
        }

        override fun onError(e: Throwable) {
            // Kept for checkUploadError, which runs after the HTTP call returns or fails.
            error = e
        }

        override fun onComplete() {
            progress = 0
        }
    }
}
