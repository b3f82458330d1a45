/*
 * Uploads one photo file to a resumable upload endpoint, either starting a new transfer or
 * continuing an interrupted one. handleItem stores the item and picks a path from its original
 * status. uploadFromBeginning creates and saves a random proxy upload id, then PUTs the whole file
 * with Base64 metadata. resumeUpload asks the server via HEAD for offset and length, then PATCHes
 * the rest. Both paths stream through CountingFileRequestBody, which checks the worker for
 * cancellation between chunks; results go to the UploadWorker as markDone or markPending, and
 * failures surface as exceptions.
 */
package com.evsatro.cloudikephotos.core.upload.legacy

import android.util.Base64
import android.webkit.MimeTypeMap
import com.evsatro.cloudikephotos.network.PhotoApi
import com.evsatro.cloudikephotos.api.dto.ClientDataDto
import com.evsatro.cloudikephotos.api.dto.UploadParamsDto
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.upload.FileModifiedException
import com.evsatro.cloudikephotos.core.upload.LoadFileException
import com.evsatro.cloudikephotos.core.upload.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.legacy.UploadHandler.UploaderItem
import com.evsatro.logging.Logging
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import retrofit2.HttpException

class UploadProxy(
    private val index: Int,
    private val uploaderWrapper: UploadWorker
) : UploadHandler {
    /**
     * Must be assigned before handleItem, since buildProxyUrl reads it; its "{upload_id}"
     * placeholder is replaced with the item's proxy upload id.
     */
    lateinit var proxyUrlTemplate: String

    /**
     * Rebuilt on every handleItem call; the logging interceptor's lambda reads it at log time, so
     * HTTP logs carry the current tag.
     */
    private lateinit var TAG: String

    /**
     * Set by handleItem and read by every private method, so one proxy works on one item at a
     * time.
     */
    private lateinit var uploaderItem: UploaderItem

    /**
     * Built once per proxy on first use. HEADERS level logs headers but not bodies, with
     * Mountbit-Auth redacted, and OkHttp does not retry after a connection failure itself. Its
     * dispatcher is handed to request bodies so cancellation targets this client's calls.
     */
    private val httpClientWithoutLogger: OkHttpClient by lazy {
        PhotoManager.INSTANCE.buildHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor { Logging.getLogger().info(TAG, it) }
                .setLevel(HttpLoggingInterceptor.Level.HEADERS)
                .apply { redactHeader("Mountbit-Auth") }
            )
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Retrofit interface bound to the client above, so every request here shares its timeouts and
     * dispatcher.
     */
    private val api: PhotoApi by lazy {
        PhotoManager.INSTANCE.createRetrofitBuilder()
            .client(httpClientWithoutLogger)
            .build()
            .create(PhotoApi::class.java)
    }

    /**
     * Looked up from PhotoManager on each access rather than cached.
     */
    private val database: PhotoDatabase
        get() = PhotoManager.INSTANCE.getDatabase(false)

    override fun handleItem(item: UploaderItem) {
        val addFB = if (uploaderWrapper.isForeground()) "F" else ""
        // For example, index 2 running in the foreground gives "PhUploadProxy-2F-".
        TAG = "PhUploadProxy-" + index + addFB + "-"
        // Throws IllegalArgumentException on a blank path before the item is stored.
        require(item.file.path.isNotBlank()) {
            "File path is blank in uploaderItem: $item"
        }
        this@UploadProxy.uploaderItem = item
        // PENDING and ERROR restart from byte zero; any other status tries to resume.
        when (item.originalStatus) {
            PhotoMasterEntity.UploadStatus2.PENDING, PhotoMasterEntity.UploadStatus2.ERROR -> {
                uploadFromBeginning()
            }
            else -> {
                resumeUpload()
            }
        }
    }

    private fun uploadFromBeginning() {
        Logging.getLogger().info(TAG, "Uploading photo from beginning $uploaderItem")
        val uploadFile = File(uploaderItem.file.path)
        // The new id is persisted through updatePhotoLink before the request, so a later resume
        // can find the same server-side upload.
        val newUploadId = UUID.randomUUID().toString()
        uploaderItem.upload.proxyUploadId = newUploadId
        val dao = database.phUploadDao()
        dao.updatePhotoLink(uploaderItem.upload)

        Logging.getLogger().info(TAG, "Proxy upload id: ${uploaderItem.upload.proxyUploadId}")
        // Content type falls back in three steps: the recorded mime type, then the file extension
        // via MimeTypeMap (for example "jpg" gives "image/jpeg"), then application/octet-stream.
        var mediaType: MediaType? = MediaType.parse(uploaderItem.attr.mimeType)
        if (mediaType == null) {
            Logging.getLogger().warn(
                TAG,
                "Can not parse mime type: '${uploaderItem.attr.mimeType}'; trying to get mime type from file path: '${uploaderItem.file.path}'"
            )
            val extension = uploadFile.extension
            val mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            Logging.getLogger().info(TAG, "Got mime type '$mimeTypeFromExtension' from extension '$extension'")
            if (mimeTypeFromExtension != null) {
                mediaType = MediaType.parse(mimeTypeFromExtension)
            }
        }
        if (mediaType == null) {
            Logging.getLogger().warn(
                TAG,
                "Failed to obtain content type from uploader item: '$uploaderItem'; using default 'application/octet-stream'"
            )
            mediaType = MediaType.parse("application/octet-stream")
        }
        // Depends on proxyUploadId having been set just above; a null id makes the !! in
        // buildProxyUrl throw.
        val uploadId = buildProxyUrl()
        val params = buildUploadMetadata()
        val body =
            CountingFileRequestBody(
                mediaType,
                uploadFile,
                0L,
                ProgressTracker(0, uploadFile.length()),
                uploaderWrapper,
                httpClientWithoutLogger.dispatcher()
            )
        // Checked after building the body but before sending; an empty file or one whose length
        // differs from attr.size (say 1200 bytes against a recorded 1000) throws
        // FileModifiedException.
        if (uploadFile.length() == 0L || uploadFile.length() != uploaderItem.attr.size) {
            throw FileModifiedException(
                "File size changed before upload. File: ${uploadFile.absolutePath}, size: ${uploadFile.length()}; $uploaderItem"
            )
        }
        val response = api.putResumablePhoto(uploadId, PhotoManager.INSTANCE.token, params, body, "100-continue").execute()
        // 204 falls within isSuccessful, so it needs its own check to be treated as a failure.
        if (response.code() == HttpURLConnection.HTTP_NO_CONTENT)
            throw HttpException(response)
        if (!response.isSuccessful)
            throw HttpException(response)
        // A successful response without a body throws NullPointerException here.
        uploaderWrapper.markDone(response.body()!!)
        Logging.getLogger().info(TAG, "Photo upload done $uploaderItem")
        finishUpload()
    }

    private fun resumeUpload() {
        // Without a stored id the server upload cannot be addressed, so the item is reported
        // pending and no request is made.
        if (uploaderItem.upload.proxyUploadId.isNullOrBlank()) {
            Logging.getLogger().warn(
                TAG,
                "Photo had state INTERRUPTED, but does not have proxyUploadId. Marking it as PENDING. $uploaderItem"
            )
            uploaderWrapper.markPending()
            return
        }
        Logging.getLogger().info(TAG, "Continuing upload photo $uploaderItem")
        val uploadFile = File(uploaderItem.file.path)
        val uploadId = buildProxyUrl()
        val headResponse =
            api.headResumablePhoto(uploadId, PhotoManager.INSTANCE.token, "1.0.0").execute()
        // Only 200 or 201 are accepted; any other code throws HttpException.
        if (!listOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)
                .contains(headResponse.code())
        ) {
            Logging.getLogger().warn(TAG, "Head response code: ${headResponse.code()}, throwing HttpException")
            throw HttpException(headResponse)
        } else
            Logging.getLogger().debug(
                TAG,
                "Head response code: ${headResponse.code()}, upload offset: ${headResponse.headers()["Upload-Offset"]}"
            )
        // A missing header leads to markPending; a non-numeric value makes toLong throw
        // NumberFormatException.
        val offset = headResponse.headers()["Upload-Offset"]?.toLong()
        if (offset == null) {
            Logging.getLogger().warn(TAG, "Upload-offset not specified in head response for photo: $uploaderItem")
            uploaderWrapper.markPending()
            return
        }
        val uploadLength = headResponse.headers()["Upload-Length"]?.toLong()
        // For example, the server reports 5000 bytes and the file now has 4800: the item is marked
        // pending instead of throwing.
        if (uploadLength == null || uploadLength != uploadFile.length()) {
            Logging.getLogger().warn(
                TAG,
                "Upload-length from head response is $uploadLength not equal to file size ${uploadFile.length()}. $uploaderItem"
            )
            uploaderWrapper.markPending()
            return
        }
        // Any value of Upload-Confirmed means the server already holds the file; the result is
        // fetched and passed on without streaming any bytes.
        if (headResponse.headers()["Upload-Confirmed"] != null) {
            Logging.getLogger().error(TAG, "Photo already confirmed. No uploading required. $uploaderItem")
            val offsetResponse = api.getResumableOffset(uploadId, PhotoManager.INSTANCE.token, "1.0.0").execute()
            if (!offsetResponse.isSuccessful)
                throw HttpException(offsetResponse)
            val cloudResponse = offsetResponse.body()!!
            uploaderWrapper.markDone(cloudResponse.backendResponse.mediaItem)
            return
        }

        // PATCH always uses this type, whatever the photo's own mime type.
        val mediaType =
            MediaType.parse("application/offset+octet-stream")!!

        // With a 1000-byte file and offset 400, contentLength is 600 and bytes 400 to 999 are
        // sent.
        val body = CountingFileRequestBody(
            mediaType,
            uploadFile,
            offset,
            ProgressTracker(offset, uploadFile.length()),
            uploaderWrapper,
            httpClientWithoutLogger.dispatcher()
        )
        if (uploadFile.length() == 0L || uploadFile.length() != uploaderItem.attr.size) {
            throw FileModifiedException(
                "File size changed before upload. File: ${uploadFile.absolutePath}, size: ${uploadFile.length()}; $uploaderItem"
            )
        }
        // The offset goes both into the body, which skips to it, and as a string argument for the
        // server to match.
        val patchResponse =
            api.patchResumablePhoto(uploadId, PhotoManager.INSTANCE.token, offset.toString(), "1.0.0", body, "100-continue")
                .execute()
        if (!patchResponse.isSuccessful)
            throw HttpException(patchResponse)
        val mediaItem = patchResponse.body()!!
        uploaderWrapper.markDone(mediaItem)
        Logging.getLogger().info(TAG, "Photo upload done $uploaderItem")
        finishUpload()
    }

    private fun finishUpload() {
        // do nothing for now
    }

    private fun buildProxyUrl(): String {
        // Replaces every occurrence of the placeholder; for example, "…/{upload_id}" with id "abc"
        // becomes "…/abc".
        return proxyUrlTemplate.replace("{upload_id}", uploaderItem.upload.proxyUploadId!!)
    }

    // Upload parameters are sent as URL-safe Base64 JSON with a "b64:" prefix
    @Throws(IOException::class)
    private fun buildUploadMetadata(): String {
        // Geocoding runs on the calling thread, and its IOException propagates out of the upload.
        val address = uploaderWrapper.reverseGeocode(uploaderItem.attr.latitude, uploaderItem.attr.longitude)
        val clientData = ClientDataDto(
            uploaderItem.file.path,
            uploaderItem.file.takenAt,
            uploaderItem.file.modifiedAt,
        )
        val uploadFile = File(uploaderItem.file.path)
        // The name comes from the capture time plus the file's extension; a path with no extension
        // leaves a trailing dot.
        val filename =
            "${UploadWorker.dateFormat.format(Date(uploaderItem.file.takenAt))}.${uploadFile.extension}"
        val jsonStr = Gson().toJson(
            UploadParamsDto(
                filename,
                uploaderItem.attr.size,
                uploaderItem.attr.checksum,
                UploadParamsDto.UploadMeta(
                    clientData,
                    address,
                )
            )
        )
        // NO_WRAP keeps the encoding on one line, and URL_SAFE uses "-" and "_" instead of "+" and
        // "/".
        return "b64:" + Base64.encodeToString(jsonStr.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Starts counting at the resume offset and adds each chunk size reported by the body.
     */
    private inner class ProgressTracker(
        private var uploaded: Long,
        private val total: Long,
    ) : CountingFileRequestBody.ProgressListener {
        override fun onBytesWritten(bytes: Int) {
            uploaded += bytes
        }
    }

    companion object

    /**
     * Streams the file from a byte offset in 204800-byte chunks and aborts the whole client's
     * calls when the worker is cancelled or asks for a retry.
     */
    class CountingFileRequestBody(
        private val mediaType: MediaType?,
        private val file: File,
        private val offset: Long,
        private val progressObserver: ProgressListener,
        private val uploaderWrapper: UploadWorker,
        private val httpClientDispatcher: Dispatcher,
    ) : RequestBody() {

        /**
         * Turns true only when writeTo finishes without throwing; a write that fails midway leaves
         * it false.
         */
        private var finished = false

        /**
         * One buffer per body instance, so a body must not be written by two threads at once.
         */
        private val buffer = ByteArray(204800)

        override fun contentType(): MediaType? = mediaType

        /**
         * Computed from the file's length at call time, so it follows later changes in file size.
         */
        override fun contentLength(): Long = file.length() - offset

        override fun writeTo(sink: BufferedSink) {
            file.inputStream().use { fis ->
                var skippedBytes = 0L
                // skip may skip fewer bytes than asked, so it loops until the offset is reached.
                while (skippedBytes < offset) {
                    try {
                        skippedBytes += fis.skip(offset - skippedBytes)
                    } catch (e: IOException) {
                        throw LoadFileException(e)
                    }
                }
                // read returns -1 at end of file; IOExceptions become LoadFileException to tell
                // file errors apart from network ones.
                while (true) {
                    val read =
                        try {
                            fis.read(buffer)
                        } catch (e: IOException) {
                            throw LoadFileException(e)
                        }
                    if (read < 0) break
                    // The same check runs before writing, after writing and after flushing;
                    // cancelAll cancels every call on the dispatcher of this proxy's client, not
                    // only this upload.
                    if (uploaderWrapper.isCancelled() || uploaderWrapper.shouldRetry()) {
                        httpClientDispatcher.cancelAll()
                        throw UploadCancelledException()
                    }
                    sink.write(buffer, 0, read)
                    if (uploaderWrapper.isCancelled() || uploaderWrapper.shouldRetry()) {
                        httpClientDispatcher.cancelAll()
                        throw UploadCancelledException()
                    }
                    // Flushing each chunk pushes it to the network before the next read.
                    sink.flush()
                    if (uploaderWrapper.isCancelled() || uploaderWrapper.shouldRetry()) {
                        httpClientDispatcher.cancelAll()
                        throw UploadCancelledException()
                    }
                    // Progress is reported only on the first write of this body
                    if (!finished) progressObserver.onBytesWritten(read)
                }
            }
            finished = true
        }

        /**
         * Receives the byte count of each chunk after it has been written and flushed.
         */
        interface ProgressListener {
            fun onBytesWritten(bytes: Int)
        }

        companion object
    }
}
