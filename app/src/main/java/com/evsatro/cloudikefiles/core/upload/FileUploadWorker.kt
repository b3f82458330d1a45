/*
 * Uploads queued UploadTask records from Realm to a server, one file at a time, on the thread that
 * runs it. run obtains the Realm handle, and processQueue first returns stale tasks to PENDING,
 * then repeatedly polls the oldest pending task and hands it to retryFileUpload. That method wraps
 * uploadCurrentFile, which creates the file on the server, sends it as one POST/PUT or as 5 MiB
 * parts, then confirms it. Status and progress are written back to Realm in transactions and
 * mirrored as UploaderEvent values on statusSubj. Cancellation is checked between steps through
 * isCancelled and isCurrentFileCancelled, and network calls are retried with delays of 1, 4, 7 and
 * 10 seconds.
 */
package com.evsatro.cloudikefiles.core.upload

import android.webkit.MimeTypeMap
import com.evsatro.logging.Logger2
import com.evsatro.cloudikefiles.api.FilesApi
import com.evsatro.cloudikefiles.api.model.ApiFileEntry
import com.evsatro.cloudikefiles.api.model.CreateFileBody
import com.evsatro.cloudikefiles.api.model.CreateFileResult
import com.evsatro.cloudikefiles.api.model.CreatePartBody
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.model.UploadTask
import com.evsatro.cloudikefiles.core.exception.ApiException
import com.evsatro.cloudikefiles.core.upload.FileUploader.OverwriteMode
import com.evsatro.cloudikefiles.core.upload.events.UploaderEvent
import com.evsatro.cloudikefiles.fs.FileSizeUtils
import com.evsatro.cloudikefiles.fs.NetworkUtil
import com.evsatro.cloudikecontacts.core.uploader.LoadFileException
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver
import io.reactivex.Single
import io.reactivex.subjects.Subject
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Realm handle, the current task and the part buffer are all instance state, so concurrent run
 * calls on one instance would share them.
 */
class FileUploadWorker(private val statusSubj: Subject<UploaderEvent>) : Runnable {

    companion object {
        private const val DEFAULT_HTTP_TIMEOUT_SECONDS = 30L
        /**
         * Serves both as the multipart part size and as the length of the one reusable read
         * buffer: 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        private const val DEFAULT_BUFFER_SIZE = 5 * 1024 * 1024 // 5 Mb
        /**
         * waitBeforeRetry sleeps in steps of this many milliseconds so it can notice a cancel
         * between steps.
         */
        private const val DELAY_STEP_MILLIS = 10
    }

    /**
     * Assigned in run and closed when run ends; every helper below reads and writes tasks through
     * it, so they only work while run is active.
     */
    private lateinit var realm: Realm

    /**
     * Read by isCancelled, where an interrupt on this thread counts as a cancel of the whole
     * queue.
     */
    var uploadThread: Thread? = null
    /**
     * Set by processQueue for each polled task; the upload helpers and ChunkProgressListener act
     * on this task instead of taking it as a parameter.
     */
    private lateinit var currentFileUpload: UploadTask

    /**
     * Logs full request and response bodies; only the Retrofit API calls (createFile,
     * createFilePart, confirmFile) use it, not the raw file transfers.
     */
    private val bodyLoggingClient: OkHttpClient by lazy {
        appComponent.createHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                Logger2.logger.debug("FsUpLdrInt", it)
            }).setLevel(HttpLoggingInterceptor.Level.BODY))
            .connectTimeout(DEFAULT_HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
    }

    /**
     * Logs only headers; the raw upload requests use it, so file bytes are not written to the
     * debug log.
     */
    private val headersLoggingClient: OkHttpClient by lazy {
        appComponent.createHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                Logger2.logger.debug("FsUpLdrInt", it)
            }).setLevel(HttpLoggingInterceptor.Level.HEADERS))
            .connectTimeout(DEFAULT_HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
    }

    private val fileUploadApi: FilesApi by lazy {
        appComponent.createRetrofitBuilder()
            .client(bodyLoggingClient)
            .build().create(FilesApi::class.java)
    }

    /**
     * One buffer is reused for every read: readFilePart fills it and ProgressRequestBody sends
     * from it, so each request must finish before the next read overwrites it. Retries of a call
     * resend the same buffer contents.
     */
    private val buffer: ByteArray by lazy { ByteArray(DEFAULT_BUFFER_SIZE) }

    private val cancelled: AtomicBoolean = AtomicBoolean(false)
    /**
     * The delay before try n (n ≥ 1) is retryDelaysSeconds[n - 1]; maxRetries is 4, so each retry
     * loop makes at most 5 tries with about 22 seconds of waiting in total.
     */
    private val retryDelaysSeconds = listOf(1L, 4L, 7L, 10L)
    private val maxRetries: Int = retryDelaysSeconds.size


    /**
     * Looked up on each access rather than stored.
     */
    private val appComponent: FileManager
        get() = FileManager.getInstance()


    /**
     * The Realm handle is closed in finally, so it is released even when processQueue throws.
     */
    override fun run() {
        realm = FileManager.getInstance().realm
        try {
            processQueue()
        } finally {
            realm.close()
        }
    }

    /**
     * A null uploadThread only disables the interrupt part of the check.
     */
    val isCancelled: Boolean
        get() = cancelled.get() || uploadThread?.isInterrupted ?: false

    /**
     * Returns true if at least one task reached retryFileUpload; run ignores the result.
     */
    private fun processQueue(): Boolean {
        Logger2.logger.info("FsUpLdrInt", "File Uploader started")
        var error: Throwable? = null
        // Must run before polling: it turns ERROR, UPLOADING and CONFIRMING tasks back into
        // PENDING, or deletes them when their file is gone, so this pass picks them up.
        resetStaleUploads()
        NetworkUtil.logNetworkInfo()
        var fileProcessed = false
        /*  Upload flow:
            For each pending file upload:
            1) Checks if current file exist on storage (if not sets its status to error and goes on with the next one)
            2) Create file object on server and get upload URL
            2a) handle possible conflict (update mode selected)
            3) Depending on the create file response:
               3a) if upload id is empty upload file using single part upload
               3b) otherwise upload file using multipart upload
            4) Confirms the file on server
            5) Marks file upload model as done
            6) Starts next file upload
         */
        try {
            while (true) {
                // The loop ends when no non-cancelled PENDING task remains or on one of the breaks
                // below. Each task has to leave PENDING (through a new status or the cancel flag)
                // before the next poll, or it is returned again.
                val nextUpload = pollPendingUpload() ?: break
                try {
                    currentFileUpload = nextUpload
                    // Once the queue is cancelled, each remaining task is flagged cancelled and
                    // skipped, which also drops it from later polls, so the loop drains the queue
                    // without uploading.
                    if (isCancelled) { // intentionally cancel pending files loop
                        markCancelled(currentFileUpload)
                        continue
                    }

                    // With no connection, every PENDING and UPLOADING task is set to ERROR and the
                    // pass stops; resetStaleUploads returns them to PENDING on the next run if
                    // their files still exist.
                    if (!NetworkStateReceiver.getNetworkState(FileManager.getContext()).connected) {
                        markInterruptedAsError()
                        break
                    }

                    if (isNonEmptyFile(currentFileUpload.sourcePath)) {
                        retryFileUpload()
                        // The task's state is published here after a cancel, because the other
                        // post helpers stay silent once a cancel is seen.
                        if (isCancelled || isCurrentFileCancelled) {
                            postStatusUpdate(currentFileUpload)
                        }
                        // Also set when retryFileUpload returned because of a cancel.
                        fileProcessed = true
                        continue
                    }

                    // if not found (or size == 0) mark file as error
                    Logger2.logger
                        .warn("FsUpLdrInt", "Local file not found or has zero size: $currentFileUpload")
                    // Setting ERROR takes the task out of PENDING, so the next poll moves on to
                    // another task.
                    setFileError(currentFileUpload, false)
                    postError(currentFileUpload, FileNotFoundException(currentFileUpload.sourcePath))
                } catch (e: HttpException) {
                    // 401 and 402 stop the whole pass: every remaining PENDING and UPLOADING task
                    // is set to ERROR. Any other HttpException has already been recorded on the
                    // task by retryFileUpload, so the loop goes on to the next task.
                    if (e.response() != null && listOf(401, 402).contains(e.response()!!.code())) {
                        Logger2.logger.debug(
                            "FsUpLdrInt",
                            "Main loop caught fatal HttpException (${e.response()!!.code()}) for file '${currentFileUpload.sourcePath}'; breaking the loop",
                            e
                        )
                        error = e
                        markInterruptedAsError()
                        break
                    }
                    error = e
                } catch (e: Exception) {
                    // The caught error is kept for the finally block, which then calls handleError
                    // instead of onUploadsFinished.
                    error = e
                    setFileError(currentFileUpload, false)
                }
            }
        } finally {
            // error holds only the latest failure and is never cleared, so one failed task makes
            // the pass end in handleError even if later tasks succeed.
            if (error == null) {
                onUploadsFinished()
            } else {
                handleError(error)
            }
            val message = if (isCancelled) "Upload cancelled/interrupted" else "All files processed"
            Logger2.logger.debug("FsUpLdrInt", message)
            Logger2.logger.info("FsUpLdrInt", "Uploader finished")
        }
        return fileProcessed
    }

    /**
     * Tries uploadCurrentFile up to maxRetries + 1 = 5 times, each try starting over from
     * createFile. Timeouts, other IOExceptions and HttpExceptions other than 401/402 are retried.
     * An unknown host, a local read failure or any other exception sets the task to ERROR at once
     * and is rethrown. A cancel returns quietly. When every try fails, the error is posted and
     * rethrown.
     */
    private fun retryFileUpload() {
        var successfulResult = false
        var finalError: Throwable? = null

        for (tryNum in 0..maxRetries) {
            try {
                if (tryNum > 0) {
                    // If a cancel is seen while waiting, the method returns without changing the
                    // task's status or rethrowing.
                    val retryDelaySeconds = retryDelaysSeconds[tryNum - 1]
                    Logger2.logger.warn("FsUpLdrInt", "Delay retry by $retryDelaySeconds second(s) for file $currentFileUpload")
                    if (waitBeforeRetry(retryDelaySeconds)) {
                        return
                    }
                }
                try {
                    uploadCurrentFile()
                } catch (e: RuntimeException) {
                    // unwrap exceptions wrapped by blocking calls
                    val cause = e.cause
                    // blockingGet wraps checked exceptions such as IOException in a
                    // RuntimeException; throwing the cause lets the typed catches below see the
                    // real type. A RuntimeException with no cause is rethrown unchanged.
                    if (cause != null) {
                        Logger2.logger.debug("FsUpLdrInt", "Unwrapping exception $e to ${e.cause}")
                        throw cause
                    }
                    throw e
                }
                successfulResult = true
                break
            } catch (e: HttpException) {
                Logger2.logger.debug(
                    "FsUpLdrInt",
                    "HttpException (${e.code()}) caught for file ${currentFileUpload.sourcePath}",
                    e
                )
                finalError = e
                // 401 and 402 go to processQueue without marking this task; processQueue then sets
                // every pending task to ERROR.
                if (listOf(401, 402).contains(e.code())) {
                    throw e
                }
            } catch (e: UploadCancelledException) {
                Logger2.logger.debug("FsUpLdrInt", "File upload cancelled $currentFileUpload")
                return
            } catch (e: LoadFileException) {
                Logger2.logger.debug("FsUpLdrInt", "Error loading local file: $currentFileUpload", e)
                setFileError(currentFileUpload, false)
                postError(currentFileUpload, e)
                throw e
            } catch (e: SocketTimeoutException) {
                finalError = e
                Logger2.logger.debug("FsUpLdrInt", "SocketTimeoutException caught for file $currentFileUpload", e)
            } catch (e: UnknownHostException) {
                Logger2.logger.debug("FsUpLdrInt", "UnknownHostException caught for file $currentFileUpload", e)
                setFileError(currentFileUpload, false)
                throw e
            } catch (e: IOException) {
                finalError = e
                Logger2.logger.debug("FsUpLdrInt", "IOException caught for file $currentFileUpload ", e)
                NetworkUtil.logNetworkInfo()
            } catch (e: Exception) {
                Logger2.logger
                    .debug("FsUpLdrInt", "Exception caught for file $currentFileUpload; ${e.message}", e)
                setFileError(currentFileUpload, false)
                postError(currentFileUpload, e)
                throw e
            }
        }

        // finalError is set only by retryable failures, so this runs only when every try failed
        // that way. fatal=true lets ERROR overwrite CONFIRMING, DONE or FINALIZED.
        if (!successfulResult && finalError != null) {
            setFileError(currentFileUpload, true)
            postError(currentFileUpload, finalError)
            throw finalError
        }
    }

    /**
     * Makes one full attempt for currentFileUpload. The createFile response decides the transfer:
     * a blank uploadId means one request (POST sends a multipart form, any other method sends a
     * raw body), otherwise the file goes in parts. After each network stage a cancel check returns
     * early. The task reaches DONE only after confirmFile returns, and then the browser view of
     * the destination directory is refreshed.
     */
    @Throws(IOException::class)
    private fun uploadCurrentFile() {
        Logger2.logger.debug("FsUpLdrInt", "Start uploading file $currentFileUpload")
        setFileUploading(currentFileUpload)
        postProgress(currentFileUpload, 0f)

        // createFile is not wrapped in executeSingleWithRetry; its failures go straight to
        // retryFileUpload's retry loop.
        val createFileResult: CreateFileResult = try {
            fileUploadApi.createFile(appComponent.token, createUploadRequest()).blockingGet()
        } catch (e: HttpException) {
            // In UPDATE mode a 403 is handled as a name conflict. The task is closed as DONE and a
            // renamed copy is queued as PENDING, which a later iteration of the same pass picks
            // up.
            if (e.response()?.code() == 403 && currentFileUpload.overwriteMode == OverwriteMode.UPDATE.name) {
                handleNameConflict()
                return
            }
            throw e
        }

        if (isCancelled || isCurrentFileCancelled) {
            return
        }

        if (createFileResult.uploadId.isNullOrBlank()) {
            // The method string comes from the server and is matched case-insensitively by
            // upper-casing it.
            if (createFileResult.method.toUpperCase() == "POST") {
                uploadSinglePartPost(createFileResult)
            } else {
                uploadSinglePartPut(createFileResult)
            }
        } else {
            uploadMultipart(createFileResult)
        }

        if (isCancelled || isCurrentFileCancelled) {
            return
        }

        // CONFIRMING is set before the confirm call. A task interrupted here is reset to PENDING
        // by resetStaleUploads on the next run, and a non-fatal setFileError will not overwrite
        // it.
        setFileStatus(currentFileUpload, UploadTask.Status.CONFIRMING)
        postProgress(currentFileUpload, 1f)

        val confirmFileIo =
            executeSingleWithRetry(fileUploadApi.confirmFile(appComponent.token, createFileResult.fileId))
        // The task stores the size that the server reports on confirmation; createUploadRequest
        // sends it as revision on a later UPDATE upload.
        updateUploadingFileStatusDone(currentFileUpload, confirmFileIo)
        postUploadComplete(currentFileUpload)
        FileManager.getBrowser().refreshPath(currentFileUpload.destDirectory)
    }

    /**
     * Sends the whole file as one multipart/form-data request made of the server's form fields
     * plus a "file" part. The whole file is read into the shared buffer first, with the file
     * length as the part size.
     */
    @Throws(IOException::class)
    private fun uploadSinglePartPost(createFileResult: CreateFileResult) {
        Logger2.logger.debug("FsUpLdrInt", "Uploading using single part POST mode")
        val file = File(currentFileUpload.sourcePath)
        val part = FilePartDescriptor(file, 0, 0L, file.length().toInt())
        val readBytesCount = readFilePart(part)

        if (isCancelled || isCurrentFileCancelled) {
            return
        }

        val multipartBody = MultipartBody.Builder()

        // The server-supplied fields are added before the file part, so the file is the last field
        // of the form.
        val formFields = createFileResult.formFields ?: emptyMap<String, String>()
        for (key in formFields.keys) {
            formFields[key]?.let { multipartBody.addFormDataPart(key, it) }
        }

        // The content type comes from the local file extension via MimeTypeMap; a missing or
        // unparsable type falls back to application/octet-stream.
        val mimeType = getMimeType(part)
        val mediaType = mimeType?.let { MediaType.parse(it) }
            ?: run {
                Logger2.logger.warn("FsUpLdrInt", "Can not parse content type: '$mimeType'")
                MediaType.parse("application/octet-stream")
            }
        // The total is the whole file length, so onProgress reports 0 to 1 across this single
        // request.
        val progressListener = ChunkProgressListener(file.length())
        multipartBody.addFormDataPart(
            "file", File(currentFileUpload.sourcePath).name,
            ProgressRequestBody(mediaType, buffer, 0, readBytesCount, progressListener)
        )

        val okHttpRequest = Request.Builder()
            .url(createFileResult.url)
            .method(createFileResult.method.toUpperCase(), multipartBody.build()).build()
        // Non-2xx responses and I/O errors are retried inside executeCallWithRetry.
        executeCallWithRetry(headersLoggingClient.newCall(okHttpRequest))
    }

    /**
     * Sends the whole file as the raw body of one request. The server's headers are copied onto
     * the request as given, and their Content-Type also becomes the body's media type; if there is
     * none, the body has no media type.
     */
    @Throws(IOException::class)
    private fun uploadSinglePartPut(createFileResult: CreateFileResult) {
        Logger2.logger.debug("FsUpLdrInt", "Uploading using single part PUT mode")
        val file = File(currentFileUpload.sourcePath)
        val part = FilePartDescriptor(file, 0, 0L, file.length().toInt())
        val readBytesCount = readFilePart(part)

        if (isCancelled || isCurrentFileCancelled) {
            return
        }

        val mediaType = createFileResult.headers?.get("Content-Type")?.let { MediaType.parse(it) }

        val progressListener = ChunkProgressListener(file.length())
        val requestBody = ProgressRequestBody(
            mediaType,
            buffer,
            0, readBytesCount,
            progressListener
        )
        val okHttpRequest = Request.Builder()
        val headers = createFileResult.headers ?: emptyMap<String, String>()
        for (key in headers.keys) {
            headers[key]?.let { okHttpRequest.addHeader(key, it) }
        }

        okHttpRequest.url(createFileResult.url)
        okHttpRequest.method(createFileResult.method.toUpperCase(), requestBody)
        executeCallWithRetry(headersLoggingClient.newCall(okHttpRequest.build()))
    }

    /**
     * Splits the file into parts of DEFAULT_BUFFER_SIZE bytes and sends them in order, stopping
     * early on a cancel. Example: a 12,582,912-byte (12 MiB) file gives part 0 at offset 0 and
     * part 1 at offset 5,242,880, both of 5,242,880 bytes, then part 2 at offset 10,485,760 with
     * 2,097,152 bytes. remainSize then drops below zero and the loop ends.
     */
    private fun uploadMultipart(createFileIo: CreateFileResult) {
        try {
            Logger2.logger.debug("FsUpLdrInt", "Uploading using multipart mode")
            val file = File(currentFileUpload.sourcePath)
            var remainSize = file.length()
            val readBytesCount = file.length()
            // One listener spans all parts, so progress is a fraction of the whole file, not of
            // the current part.
            val progressListener = ChunkProgressListener(readBytesCount)
            var partNum = 0

            while (remainSize > 0) {
                var partSize = DEFAULT_BUFFER_SIZE.toLong()
                if (remainSize <= DEFAULT_BUFFER_SIZE) {
                    partSize = remainSize
                }

                val part = FilePartDescriptor(
                    file,
                    partNum,
                    partNum * DEFAULT_BUFFER_SIZE.toLong(),
                    partSize.toInt()
                )
                uploadPart(createFileIo, part, progressListener)
                if (isCancelled || isCurrentFileCancelled) {
                    return
                }

                partNum++
                remainSize -= DEFAULT_BUFFER_SIZE
            }
        } catch (e: IOException) {
            throw e
        }
    }

    /**
     * Asks the server for a part slot with a 1-based number (partNum + 1), then reads the part
     * into the shared buffer and sends it with the URL, method and headers the server returned.
     * The slot request goes through executeSingleWithRetry, where a 404 aborts at once.
     */
    @Throws(IOException::class)
    private fun uploadPart(
        createFileIo: CreateFileResult,
        part: FilePartDescriptor,
        progressListener: ChunkProgressListener
    ) {
        val partIo = executeSingleWithRetry(
            fileUploadApi.createFilePart(
                appComponent.token,
                CreatePartBody(createFileIo.uploadId!!, part.partNum + 1)
            )
        )
        if (isCancelled || isCurrentFileCancelled) {
            return
        }

        val readBytesCount = readFilePart(part)

        if (isCancelled || isCurrentFileCancelled) {
            return
        }

        val mediaType = partIo.headers?.get("Content-Type")?.let { MediaType.parse(it) }
        val requestBody = ProgressRequestBody(
            mediaType,
            buffer,
            0,
            readBytesCount,
            progressListener
        )

        val request = Request.Builder()
        val headers = partIo.headers ?: emptyMap<String, String>()
        for (key in headers.keys) {
            headers[key]?.let { request.addHeader(key, it) }
        }

        request.url(partIo.url)
        request.method(partIo.method.toUpperCase(), requestBody)
        executeCallWithRetry(headersLoggingClient.newCall(request.build()))
    }

    /**
     * Fills buffer from index 0 with up to part.size bytes starting at part.offset and returns the
     * count read. Any IOException becomes a LoadFileException, so retryFileUpload treats local
     * read problems as non-retryable.
     */
    @Throws(LoadFileException::class)
    private fun readFilePart(part: FilePartDescriptor): Int {
        val readBytesCount = FileInputStream(part.file).use { stream ->
            var cursor = 0L
            try {
                // skip may skip fewer bytes than requested, so it is repeated until the cursor
                // reaches the offset.
                while (cursor < part.offset) cursor += stream.skip(part.offset - cursor)
                stream.read(buffer, 0, part.size)
            } catch (e: IOException) {
                throw LoadFileException(e)
            }
        }

        return readBytesCount
    }

    /**
     * refresh makes writes from other threads, such as new tasks or cancel flags, visible before
     * the query. Returns the non-cancelled PENDING task with the smallest queuedAt, or null when
     * there is none.
     */
    private fun pollPendingUpload(): UploadTask? {
        realm.refresh()
        return realm.where(UploadTask::class.java).equalTo("isCancelled", false)
            .equalTo("status", UploadTask.Status.PENDING.name).sort("queuedAt").findAll()
            .first(null)
    }

    /**
     * Runs once per pass, before polling. Non-cancelled tasks left in ERROR, UPLOADING or
     * CONFIRMING are set back to PENDING if their source file still exists and is not empty;
     * otherwise the record is deleted. Cancelled tasks are left untouched.
     */
    private fun resetStaleUploads() {
        realm.refresh()
        realm.executeTransaction { transaction ->
            val result = transaction.where(UploadTask::class.java).equalTo("isCancelled", false)
                .`in`(
                    "status", arrayOf(
                        UploadTask.Status.ERROR.name,
                        UploadTask.Status.UPLOADING.name,
                        UploadTask.Status.CONFIRMING.name
                    )
                )
                .findAll()

            result.forEach {
                if (isNonEmptyFile(it.sourcePath)) {
                    it.status = UploadTask.Status.PENDING.name
                    Logger2.logger
                        .debug("FsUpLdrInt", "UploadTask status was reset from error to pending: $it")
                } else {
                    Logger2.logger.debug(
                        "FsUpLdrInt",
                        "UploadTask deleted from realm because file does not exist or has zero size: $it"
                    )
                    it.deleteFromRealm()
                }
            }
        }
    }

    /**
     * NOT_OVERWRITE sends override=false with no revision, OVERWRITE sends override=true with no
     * revision, and UPDATE sends override=true with the task's stored size as revision. atime and
     * mtime both take the local file's last-modified time, and size is the current length on disk.
     * valueOf throws if overwriteMode holds a name that is not an OverwriteMode constant.
     */
    private fun createUploadRequest(): CreateFileBody {
        val f = File(currentFileUpload.sourcePath)
        val overwriteMode = OverwriteMode.valueOf(currentFileUpload.overwriteMode)
        return CreateFileBody(
            name = currentFileUpload.destPath,
            override = when (overwriteMode) {
                OverwriteMode.NOT_OVERWRITE -> false
                OverwriteMode.OVERWRITE, OverwriteMode.UPDATE -> true
            },
            revision = when (overwriteMode) {
                OverwriteMode.NOT_OVERWRITE, OverwriteMode.OVERWRITE -> null
                OverwriteMode.UPDATE -> currentFileUpload.size
            },
            atime = f.lastModified(),
            mtime = f.lastModified(),
            profile = appComponent.deviceId,
            originalName = currentFileUpload.sourcePath,
            size = f.length()
        )
    }

    /**
     * Example: destPath "/Docs/report.pdf" becomes "/Docs/report_conflict_<millis>.pdf", and a
     * name with no extension such as "/Docs/notes" becomes "/Docs/notes_conflict_<millis>".
     */
    private fun handleNameConflict() {
        val file = File(currentFileUpload.destPath)
        val newPath = with(file) {
            "${nameWithoutExtension}_conflict_${System.currentTimeMillis()}" +
                    if (extension.isNotEmpty()) ".$extension" else ""
        }

        // the current upload is finished and a renamed copy is queued instead
        val uploadIo = realm.copyFromRealm(currentFileUpload)
        // copyFromRealm returns a detached copy, so changing its destPath and status here does not
        // alter the stored task.
        uploadIo.destPath = "${file.parent.trimEnd('/')}/$newPath"
        uploadIo.status = UploadTask.Status.PENDING.name

        // Both changes are committed together: the original becomes DONE and the copy is inserted
        // as a new record.
        realm.executeTransaction {
            currentFileUpload.timestamp = System.currentTimeMillis()
            currentFileUpload.status = UploadTask.Status.DONE.name
            it.copyToRealm(uploadIo)
        }
    }

    /**
     * CONFIRMING tasks are not in the list and keep their status.
     */
    private fun markInterruptedAsError() {
        realm.executeTransaction { transaction ->
            transaction.where(UploadTask::class.java).equalTo("isCancelled", false)
                .`in`(
                    "status", arrayOf(
                        UploadTask.Status.PENDING.name, UploadTask.Status.UPLOADING.name
                    )
                )
                .findAll()
                .forEach {
                    it.status = UploadTask.Status.ERROR.name
                }
        }
    }

    /**
     * The cancel flag, not the status, excludes the task from pollPendingUpload and
     * countPendingUploads. An invalid object (deleted, or from a closed Realm) is skipped.
     */
    private fun markCancelled(fileUploadModel: UploadTask?) {
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }

        realm.executeTransaction {
            fileUploadModel.isCancelled = true
            Logger2.logger.error("FsUpLdrInt", "File marked as cancelled: $fileUploadModel")
        }
    }

    /**
     * Like the other setters below, it does nothing once a cancel is seen or the object is
     * invalid. It changes managed fields only inside a write transaction, which Realm requires.
     */
    private fun setFileUploading(fileUploadModel: UploadTask?) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }

        realm.executeTransaction {
            fileUploadModel.status = UploadTask.Status.UPLOADING.name
            fileUploadModel.progress = 0f
            Logger2.logger.debug("FsUpLdrInt", "File status changed: $fileUploadModel")
        }
    }

    /**
     * DONE is rejected so that completion always goes through updateUploadingFileStatusDone, which
     * also sets progress, timestamp and size.
     */
    private fun setFileStatus(fileUploadModel: UploadTask?, status: UploadTask.Status) {
        if (status == UploadTask.Status.DONE) {
            throw IllegalArgumentException("Use updateUploadingFileStatusDone() instead")
        }
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }

        realm.executeTransaction {
            fileUploadModel.status = status.name
            Logger2.logger.debug("FsUpLdrInt", "File status changed: $fileUploadModel")
        }
    }

    /**
     * Unlike the other post helpers it has no cancel guard, because processQueue calls it right
     * after a cancel. It checks that the Realm is open because countPendingUploads queries it.
     */
    private fun postStatusUpdate(fileUploadModel: UploadTask?) {
        if (realm.isClosed) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }
        publishEvent(
            UploaderEvent(
                fileUploadModel.destPath, fileUploadModel.progress, false, true, null, countPendingUploads()
            )
        )
    }

    /**
     * Without fatal, tasks already in CONFIRMING, DONE or FINALIZED keep their status. Example: an
     * exception thrown after confirmation leaves the task DONE, while retryFileUpload's
     * exhausted-retry path passes fatal=true and overwrites even those states.
     */
    private fun setFileError(fileUploadModel: UploadTask?, fatal: Boolean) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }

        if (!arrayOf(
                UploadTask.Status.CONFIRMING.name,
                UploadTask.Status.DONE.name,
                UploadTask.Status.FINALIZED.name
            ).contains(fileUploadModel.status) ||
            fatal
        ) {
            realm.executeTransaction {
                fileUploadModel.status = UploadTask.Status.ERROR.name
                Logger2.logger.warn("FsUpLdrInt", "File status changed to erroneous: $fileUploadModel")
            }
        }
    }

    private fun updateUploadingFileStatusDone(fileUploadModel: UploadTask?, confirmFileIo: ApiFileEntry) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }

        realm.executeTransaction {
            fileUploadModel.progress = 1.0f
            fileUploadModel.status = UploadTask.Status.DONE.name
            fileUploadModel.timestamp = System.currentTimeMillis()
            fileUploadModel.size = confirmFileIo.size
            Logger2.logger.debug("FsUpLdrInt", "File status changed: $fileUploadModel")
        }
    }

    /**
     * Called from ChunkProgressListener.onProgress, so each progress callback that passes the
     * guards commits a Realm transaction.
     */
    private fun updateUploadProgress(fileUploadModel: UploadTask?, progress: Float) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }

        realm.executeTransaction {
            fileUploadModel.progress = progress
        }
    }

    /**
     * Each event carries the task's destPath and a fresh count of pending tasks; this helper,
     * postUploadComplete and postError differ only in the progress value, flags and error they
     * pass.
     */
    private fun postProgress(fileUploadModel: UploadTask?, progress: Float) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }
        publishEvent(
            UploaderEvent(
                fileUploadModel.destPath, progress, false, false, null, countPendingUploads()
            )
        )
    }

    private fun postUploadComplete(fileUploadModel: UploadTask?) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }
        publishEvent(
            UploaderEvent(
                fileUploadModel.destPath, 1f, true, false, null, countPendingUploads()
            )
        )
    }

    private fun postError(fileUploadModel: UploadTask?, error: Throwable) {
        if (isCancelled || isCurrentFileCancelled) {
            return
        }
        if (fileUploadModel == null) {
            return
        }
        if (!fileUploadModel.isValid) {
            return
        }
        publishEvent(
            UploaderEvent(
                fileUploadModel.destPath, fileUploadModel.progress, false, false, error, countPendingUploads()
            )
        )
    }

    /**
     * Events are emitted on the worker thread that calls this.
     */
    private fun publishEvent(e: UploaderEvent) {
        statusSubj.onNext(e)
    }

    /**
     * Refreshes first, so the count includes tasks queued from other threads.
     */
    private fun countPendingUploads(): Int {
        realm.refresh()
        return realm.where(UploadTask::class.java).equalTo("isCancelled", false)
            .equalTo("status", UploadTask.Status.PENDING.name).findAll().size
    }

    /**
     * Runs single with up to maxRetries + 1 = 5 tries and the same delays as retryFileUpload. Each
     * blockingGet subscribes again, so a Retrofit Single sends a new request on each try.
     * HttpException 401, 402 and 404 are thrown at once; other HTTP errors, unknown-host and I/O
     * errors are retried; any other exception escapes on the first try. A cancel during the wait
     * becomes UploadCancelledException, which makes retryFileUpload return quietly.
     */
    @Throws(IOException::class)
    private fun <T> executeSingleWithRetry(single: Single<T>): T {
        var tryNum = 0
        var lastException: Throwable? = null

        do {
            try {
                if (tryNum > 0) {
                    val retryDelaySeconds = retryDelaysSeconds[tryNum - 1]
                    Logger2.logger.warn("FsUpLdrInt", "Delay retry by $retryDelaySeconds second(s) for backend request")
                    if (waitBeforeRetry(retryDelaySeconds)) {
                        throw UploadCancelledException()
                    }
                }
                try {
                    return single.blockingGet()
                } catch (e: RuntimeException) {
                    // unwrap exceptions wrapped by blockingGet()
                    val cause = e.cause
                    if (cause != null) {
                        Logger2.logger.debug("FsUpLdrInt", "Unwrapping exception $e to ${e.cause}")
                        throw cause
                    }
                    throw e
                }
            } catch (e: HttpException) {
                Logger2.logger.error(
                    "FsUpLdrInt",
                    "SingleWrapper caught HttpException (${e.code()}); for file $currentFileUpload",
                    e
                )
                lastException = e
                if (listOf(401, 402, 404).contains(e.code())) {
                    throw e
                }
            } catch (e: UnknownHostException) {
                Logger2.logger.warn(
                    "FsUpLdrInt",
                    "SingleWrapper caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: ${e.message}"
                )
                lastException = e
            } catch (e: IOException) {
                Logger2.logger
                    .debug("FsUpLdrInt", "SingleWrapper caught ${e.javaClass.simpleName} '${e.message}'; retry count $tryNum", e)
                lastException = e
            }
            tryNum++
        } while (tryNum <= maxRetries)

        // Reached only after every try failed, and each catch above sets lastException, so it is
        // non-null here.
        throw lastException!!
    }

    /**
     * Executes an OkHttp call with the same retry policy as executeSingleWithRetry. A response
     * outside 2xx is turned into ApiException inside the try, so which catch below matches it
     * decides whether it is retried. use closes the response on every try.
     */
    @Throws(IOException::class)
    private fun executeCallWithRetry(call: okhttp3.Call) {
        var tryNum = 0
        var callResult = false
        var lastException: Throwable? = null
        var currentCall = call

        do {
            try {
                if (tryNum > 0) {
                    // An OkHttp Call can be executed only once, so each retry runs a clone. The
                    // clone carries the same request body, which reads from the shared buffer, so
                    // the same bytes are resent.
                    val clonedCall = currentCall.clone()
                    val retryDelaySeconds = retryDelaysSeconds[tryNum - 1]
                    Logger2.logger.warn("FsUpLdrInt", "Delay retry by $retryDelaySeconds second(s) for http call")
                    if (waitBeforeRetry(retryDelaySeconds)) {
                        throw UploadCancelledException()
                    }
                    currentCall = clonedCall
                }
                currentCall.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw ApiException("Unexpected code $response")
                    }
                }
                callResult = true
            } catch (e: HttpException) {
                lastException = e
                Logger2.logger.error(
                    "FsUpLdrInt",
                    "CallWrapper caught HttpException (${e.code()}); for file $currentFileUpload",
                    e
                )
                if (listOf(401, 402, 404).contains(e.code())) {
                    throw e
                }
            } catch (e: UnknownHostException) {
                Logger2.logger.warn(
                    "FsUpLdrInt",
                    "CallWrapper caught UnknownHostException; probably internet connection lost; retry in hope connection will be restored soon: ${e.message}"
                )
                lastException = e
            } catch (e: IOException) {
                Logger2.logger.debug(
                    "FsUpLdrInt",
                    "CallWrapper caught ${e.javaClass.simpleName} '${e.message}'; retry count $tryNum",
                    e
                )
                lastException = e
            }
            tryNum++
        } while (!callResult && tryNum <= maxRetries)

        if (!callResult && lastException != null) {
            throw lastException
        }
    }

    private fun onUploadsFinished() {
    }

    private fun handleError(error: Throwable?) {
    }

    // returns true if is canceled while sleeping
    private fun waitBeforeRetry(retryDelaySeconds: Long): Boolean {
        // Waits retryDelaySeconds * 100 + 1 steps of 10 ms and checks for a cancel after each
        // step. Example: 4 s gives 401 steps, about 4.01 s plus sleep overhead.
        val callSteps = retryDelaySeconds * 100
        var step = 0L
        while (step <= callSteps) {
            try {
                Thread.sleep(DELAY_STEP_MILLIS.toLong())
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that InterruptedException cleared, so isCancelled
                // still sees the interrupt when uploadThread is this thread.
                Thread.currentThread().interrupt()
                Logger2.logger.debug("FsUpLdrInt", "Interrupted while sleeping for delay")
                return true
            }
            if (isCurrentFileCancelled || isCancelled) {
                Logger2.logger.debug("FsUpLdrInt", "Cancel detected while sleeping for delay")
                return true
            }
            step++
        }
        return false
    }

    /**
     * Defaults to true: a closed Realm, a task deleted from Realm (invalid) or a task with its
     * cancel flag set all count as cancelled. The refresh picks up cancel flags written by other
     * threads and runs on every check, including each 10 ms wait step. currentFileUpload must
     * already be assigned.
     */
    private val isCurrentFileCancelled: Boolean
        get() {
            var result = true
            if (!realm.isClosed) {
                realm.refresh()
                if (currentFileUpload.isValid && !currentFileUpload.isCancelled) {
                    result = false
                }
            }
            if (result) {
                Logger2.logger.debug("FsUpLdrInt", "Current file upload cancelled")
            }
            return result
        }

    /**
     * Returns null when no extension is found or MimeTypeMap has no type for it.
     */
    private fun getMimeType(part: FilePartDescriptor): String? {
        val extension = FileSizeUtils.INSTANCE.getExtension(part.file.absolutePath)
        return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
    }

    /**
     * Directories and zero-length files count as missing, both in processQueue and when
     * resetStaleUploads decides whether to keep a task.
     */
    private fun isNonEmptyFile(path: String): Boolean {
        File(path).apply {
            return exists() && !isDirectory && length() > 0
        }
    }

    /**
     * partNum is 0-based, and offset is measured in bytes from the start of the file.
     */
    private data class FilePartDescriptor(val file: File, val partNum: Int, val offset: Long, val size: Int)

    /**
     * Tracks bytes sent across all parts of one file and writes the fraction to Realm and
     * statusSubj. onStart and onComplete set a checkpoint, and onError rolls back to it, so a
     * chunk that fails and is sent again is not counted twice. Example: with 12 MiB in total and
     * part 0 done (checkpoint 5 MiB), part 1 fails after 2 MiB, so bytesUploaded drops from 7 MiB
     * back to 5 MiB and progress is 5/12 ≈ 0.417.
     */
    private inner class ChunkProgressListener(private val totalSize: Long) :
        ProgressRequestBody.ProgressListener {

        private var bytesUploaded: Long = 0
        private var checkpointSize: Long = 0

        override fun onStart() {
            checkpointSize = bytesUploaded
        }

        override fun onProgress(bytes: Int) {
            bytesUploaded += bytes
            // totalSize is not zero here, because empty files are filtered out before any upload
            // starts.
            val progress = (bytesUploaded.toDouble() / totalSize).toFloat()
            updateUploadProgress(currentFileUpload, progress)
            postProgress(currentFileUpload, progress)
            // Enforce cancellation: throw exception to abort upload
            if (isCancelled || isCurrentFileCancelled) {
                throw UploadCancelledException()
            }
            Logger2.logger.debug("FsUpLdrInt", "Upload progress: $progress")
        }

        override fun onComplete() {
            checkpointSize = bytesUploaded
        }

        override fun onError() {
            bytesUploaded = checkpointSize
            Logger2.logger.warn(
                "FsUpLdrInt",
                "Chunk upload failed for file $currentFileUpload; progress reset to ${bytesUploaded.toFloat() / totalSize}"
            )
        }
    }
}
