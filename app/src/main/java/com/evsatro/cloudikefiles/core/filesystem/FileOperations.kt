/*
 * Runs remote file operations (rename, delete, copy, move, folder creation, link creation and
 * removal, batch delete) against a REST service and tracks each in-flight one by path. Each public
 * method records an Operation with a SingleSubject in pendingOperations, starts the HTTP call with
 * retry on the IO scheduler, and returns the subject. observeSingleOperation or
 * observeMultiOperation then marks the entry done, updates the offline store and directory cache,
 * removes the entry and only then completes the subject. observeChanges emits when entries are
 * added, and the HTTP service is built lazily on first use.
 */
package com.evsatro.cloudikefiles.core.filesystem

import com.evsatro.logging.Logger2
import com.evsatro.cloudikefiles.api.FilesApi
import com.evsatro.cloudikefiles.api.RestHelper
import com.evsatro.cloudikefiles.api.model.ApiFileEntry
import com.evsatro.cloudikefiles.api.model.CopyMoveRequest
import com.evsatro.cloudikefiles.api.model.DeleteMultiBody
import com.evsatro.cloudikefiles.api.model.FileLinkResponse
import com.evsatro.cloudikefiles.api.model.FolderCreateReq
import com.evsatro.cloudikefiles.api.model.FolderDeleteReq
import com.evsatro.cloudikefiles.api.model.LinkCreateReq
import com.evsatro.cloudikefiles.api.model.LinkDeleteReq
import com.evsatro.cloudikefiles.api.model.RenameBody
import com.evsatro.cloudikefiles.api.model.TaskStatusLocation
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.Operation
import com.evsatro.cloudikefiles.core.dto.OperationCopy
import com.evsatro.cloudikefiles.core.dto.OperationCreate
import com.evsatro.cloudikefiles.core.dto.OperationDelete
import com.evsatro.cloudikefiles.core.dto.OperationLink
import com.evsatro.cloudikefiles.core.dto.OperationMove
import com.evsatro.cloudikefiles.core.dto.OperationRename
import com.evsatro.cloudikefiles.core.dto.OperationUnlink
import com.evsatro.cloudikefiles.fs.safeParentPath2
import com.evsatro.cloudikefiles.fs.withTrailingSlash
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Response
import java.io.File

class FileOperations {

    /**
     * Entries are marked done when they finish and leave through removeOperation(s) just before
     * their result is delivered. While an entry is present, a new request for that path gets the old
     * Single back.
     */
    private val pendingOperations = hashMapOf<String, Pair<Operation, Single<FileItem>>>()

    /**
     * Created with Unit so each new subscriber gets an emission at once and can read
     * getOperations; later emissions come from addOperation and addOperations, not from finishing
     * or removal.
     */
    private val operationsSubject: BehaviorSubject<Unit> = BehaviorSubject.createDefault(Unit)
    fun observeChanges(): Observable<Unit> = operationsSubject

    /**
     * The service is built on the first read of service, not when this class is constructed;
     * Kotlin's default lazy is synchronized.
     */
    private val serviceHolder = lazy(ServiceFactory)

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Synchronized
    fun rename(fileItem: FileItem, newName: String): Single<FileItem> {
        val path = fileItem.path
        Logger2.logger.info(TAG, "rename '$path' to '$newName'")

        // A second call for the same path, even with a different newName, gets the first call's
        // Single and sends no request.
        pendingOperations[path]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        // The entry is added before the request exists, so getOperation sees it at once and
        // observers are notified.
        addOperation(path, OperationRename(path, newName), subj)

        // The Retrofit Single is cold: nothing is sent until observeSingleOperation subscribes to
        // it.
        val single = service.renameFile(
            FileManager.getInstance().token,
            RenameBody(path, newName)
        )

        // The new path is the parent with a trailing slash followed by newName, so a parent of
        // /docs and newName b.txt give /docs/b.txt.
        val pathTo = "${path.safeParentPath2().withTrailingSlash()}$newName"
        val moved = path to pathTo
        // The moved pair lets the offline store reassign a locally kept copy from the old path to
        // the new one on success.
        return observeSingleOperation(path, single, subj, setOf(path.safeParentPath2()), moved)
    }

    @Synchronized
    fun deleteFile(fileItem: FileItem, onlyEmpty: Boolean = false, removeWithShares: Boolean = false): Single<FileItem> {
        val path = fileItem.path
        Logger2.logger.info(TAG, "deleteFile '$path' $removeWithShares")

        pendingOperations[path]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        addOperation(path, OperationDelete(path), subj)

        val single = service.deleteFile(
            FileManager.getInstance().token,
            FolderDeleteReq(path, onlyEmpty, removeWithShares)
        )
        // markForSync makes success queue the path for offline sync instead of reassigning it;
        // moved is null here.
        return observeSingleOperation(path, single, subj, setOf(path.safeParentPath2()), null, markForSync = true)
    }

    @Synchronized
    fun copy(fileItem: FileItem, destination: String, replace: Boolean): Single<FileItem> {
        val srcPath = fileItem.path
        Logger2.logger.info(TAG, "copy '$srcPath' to '$destination' $replace")

        pendingOperations[srcPath]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        addOperation(srcPath, OperationCopy(srcPath, destination), subj)

        val single = service.copyFile(
            FileManager.getInstance().token,
            CopyMoveRequest(srcPath, destination, replace)
        )
        // The source parent and the destination listing are both invalidated, and without a moved
        // pair any offline copy stays keyed by the source path.
        return observeSingleOperation(srcPath, single, subj, setOf(srcPath.safeParentPath2(), destination))
    }

    @Synchronized
    fun move(fileItem: FileItem, destination: String, merge: Boolean): Single<FileItem> {
        val srcPath = fileItem.path
        Logger2.logger.info(TAG, "move '$srcPath' to '$destination' $merge")

        pendingOperations[srcPath]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        addOperation(srcPath, OperationMove(srcPath, destination), subj)

        val single = service.moveFile(
            FileManager.getInstance().token,
            CopyMoveRequest(srcPath, destination, merge)
        )

        // The new path is the destination plus the source's last segment: moving /a/x.txt into /b
        // gives /b/x.txt.
        val newPath = destination.withTrailingSlash() + File(srcPath).name

        val moved = fileItem.path to newPath
        return observeSingleOperation(srcPath, single, subj, setOf(srcPath.safeParentPath2(), destination), moved)
    }

    @Synchronized
    fun createDirectory(path: String, creationTime: Long): Single<FileItem> {
        Logger2.logger.info(TAG, "createDirectory '$path' $creationTime")

        pendingOperations[path]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        addOperation(path, OperationCreate(path), subj)

        val single = service.createFolder(
            FileManager.getInstance().token,
            FolderCreateReq(path, creationTime, creationTime)
        )
        // Only the parent listing is invalidated, so the new folder appears on the next load.
        return observeSingleOperation(path, single, subj, setOf(path.safeParentPath2()))
    }

    @Synchronized
    fun createLink(fileItem: FileItem): Single<FileItem> {
        Logger2.logger.info(TAG, "createLink $fileItem")

        val srcPath = fileItem.path
        pendingOperations[srcPath]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        addOperation(srcPath, OperationLink(srcPath), subj)

        val single = service.createLink(
            FileManager.getInstance().token,
            LinkCreateReq(srcPath)
        )
        // No offline sync or reassignment happens for links; only the parent listing is
        // invalidated.
        return observeSingleOperation(srcPath, single, subj, setOf(srcPath.safeParentPath2()))
    }

    @Synchronized
    fun deleteLink(fileItem: FileItem): Single<FileItem> {
        Logger2.logger.info(TAG, "deleteLink $fileItem")

        val srcPath = fileItem.path
        pendingOperations[srcPath]?.let { return it.second }

        val subj = SingleSubject.create<FileItem>()
        addOperation(srcPath, OperationUnlink(srcPath), subj)

        val single = service.deleteLink(
            FileManager.getInstance().token,
            LinkDeleteReq(srcPath)
        )
        // Mirrors createLink: a pending entry for the path blocks a second request, and only the
        // parent listing is invalidated.
        return observeSingleOperation(srcPath, single, subj, setOf(srcPath.safeParentPath2()))
    }

    @Synchronized
    fun deleteMultiple(
        fileItems: List<FileItem>,
        onlyEmpty: Boolean = false,
        removeWithShares: Boolean = false
    ): Single<FileItem> {
        Logger2.logger.info(TAG, "multiDelete $fileItems; $onlyEmpty; $removeWithShares")

        // A path that is already pending keeps its own entry and is left out of the batch. Only
        // when every path is pending is the first one's Single returned, as in deleteFile.
        val paths = fileItems.map { it.path }.filterNot { pendingOperations.containsKey(it) }
        // getValue cannot fail here because every path was just found in the map under the same
        // lock. An empty fileItems list skips this return and sends a batch with no paths.
        if (paths.isEmpty() && fileItems.isNotEmpty()) return pendingOperations.getValue(fileItems[0].path).second

        val subj = SingleSubject.create<FileItem>()
        // All of the paths share one subject.
        addOperations(paths, subj)

        // This endpoint yields a parsed TaskStatusLocation rather than a raw response, which is
        // why it goes through observeMultiOperation.
        val single = service.deleteMultiple(
            FileManager.getInstance().token,
            DeleteMultiBody(paths, onlyEmpty, removeWithShares)
        )
        // toSet merges shared parents, so deleting /a/x and /a/y invalidates /a once.
        return observeMultiOperation(
            paths, single, subj,
            paths.map { it.safeParentPath2() }.toSet(),
            markForSync = true
        )
    }

    @Synchronized
    fun getStreamLink(fileItem: FileItem): Single<String> {
        Logger2.logger.info(TAG, "getStreamLink $fileItem")
        // A non-empty vgaUrl is returned without any request. This method never touches
        // pendingOperations, so repeated calls each send their own request.
        return if (!fileItem.vgaUrl.isNullOrEmpty()) {
            Single.just(fileItem.vgaUrl).observeOn(AndroidSchedulers.mainThread())
        } else {
            val single = service.getFile(
                FileManager.getInstance().token,
                fileItem.path,
                true
            )
            // PathExtractor runs after observeOn, so the URL is extracted on the main thread.
            RestHelper.withRetry(single)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(PathExtractor)
        }
    }

    /**
     * A stateless singleton reused for every mapping, taking only downloadUrl from the response.
     */
    private object PathExtractor : Function<FileLinkResponse, String> {
        override fun apply(it: FileLinkResponse): String = it.downloadUrl
    }

    private fun observeSingleOperation(
        path: String,
        restSingle: Single<Response<ResponseBody>>,
        subj: SingleSubject<FileItem>,
        parentPaths: Set<String>,
        moved: Pair<String, String>? = null,
        markForSync: Boolean = false
    ): Single<FileItem> {
        // Subscribing here starts the request even if the caller never subscribes; the returned
        // SingleSubject caches the outcome for late subscribers.
        RestHelper.withRetry(restSingle.subscribeOn(Schedulers.io()))
            .flatMap { response: Response<ResponseBody> ->
                val str = response.body()?.string()
                // A fresh Gson instance is made for each response.
                val gson = Gson()
                when (response.code()) {
                    200 -> {
                        // 200 means the server finished at once, and the body is the resulting
                        // entry.
                        val data = gson.fromJson<ApiFileEntry>(str, FileItemTypeToken().type)
                        Single.just(FileItem.create(null, data.path, data))
                    }
                    // 202 means the server accepted an asynchronous task. The last segment of the
                    // task location is the id handed to FileTaskResultSource.
                    202 -> {
                        val data = gson.fromJson<TaskStatusLocation>(str, TaskStatusTypeToken().type)
                        // Trimming then taking the last segment turns a location like /x/y/ into
                        // y.
                        val uuid = data.getLocation().getFileName()
                        Single.create(FileTaskResultSource(uuid)) as Single<FileItem>
                    }
                    else -> Single.error(HttpException(response))
                }
            }.subscribe({
                // Marking done must come before removeOperation, which removes only done entries;
                // otherwise the entry would stay and later calls for this path would get this
                // finished Single.
                finishOperation(path)
                if (markForSync) {
                    // When markForSync is set the moved pair is ignored.
                    FileManager.getOffline().enqueueSyncFile(path)
                } else {
                    // reassignFile reports whether an offline file was moved; a sync run starts
                    // only in that case.
                    moved?.let { (origPath, _) ->
                        val moved = FileManager.getOffline().reassignFile(origPath, it)
                        if (moved) {
                            Logger2.logger.info(TAG, "Start one inspector to check reassigned offline file $it")
                            FileManager.getOffline().syncQueue.startSync()
                        }
                    }
                }
                // Parents are invalidated on both success and failure so listings reload from the
                // server.
                parentPaths.forEach {
                    FileManager.getDirectoryCache().invalidate(it)
                }
                // Removal happens before onSuccess, so a subscriber that reacts by starting a new
                // operation on this path gets a fresh entry instead of this one.
                removeOperation(path)
                subj.onSuccess(it)
            }, {
                Logger2.logger.warn(TAG, "Operation failed")
                // The error is stored on the Operation so readers of getOperations can see why it
                // failed.
                finishOperation(path, it)
                parentPaths.forEach {
                    FileManager.getDirectoryCache().invalidate(it)
                }
                // After a failed rename or move, a sync run checks the offline copy still held
                // under the source path.
                if (moved != null && FileManager.getOffline().hasFile(moved.first)) {
                    Logger2.logger.info(TAG, "Start one inspector to check offline file ${moved.first}")
                    FileManager.getOffline().syncQueue.startSync()
                }
                removeOperation(path)
                subj.onError(it)
            })
        return subj
    }

    private fun observeMultiOperation(
        paths: List<String>,
        restSingle: Single<TaskStatusLocation>,
        subj: SingleSubject<FileItem>,
        parentPaths: Set<String>,
        markForSync: Boolean = false
    ): Single<FileItem> {
        // Same flow as observeSingleOperation, but every path in the batch shares one subject and
        // completes together.
        RestHelper.withRetry(restSingle.subscribeOn(Schedulers.io()))
            .flatMap { response: TaskStatusLocation ->
                val data = response
                // The labeled lambda is invoked right away on the next line, so it acts as an
                // inline block that yields the task Single.
                val str = id@{
                    val uuid = data.getLocation().getFileName()
                    Single.create(TaskResultSource(uuid)) as Single<FileItem>
                }
                str()
            }.subscribe({
                // Every path in the batch is marked done with the same outcome, or the same error
                // on failure.
                finishOperations(paths)
                if (markForSync) {
                    paths.forEach {
                        FileManager.getOffline().enqueueSyncFile(it)
                    }
                }
                parentPaths.forEach {
                    FileManager.getDirectoryCache().invalidate(it)
                }
                // removeOperations drops only entries marked done, so those finished above are
                // removed.
                removeOperations(paths.toSet())
                subj.onSuccess(it)
            }, {
                finishOperations(paths, it)
                parentPaths.forEach {
                    FileManager.getDirectoryCache().invalidate(it)
                }
                removeOperations(paths.toSet())
                subj.onError(it)
            })
        return subj
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Synchronized
    fun getOperation(path: String): Operation? = pendingOperations[path]?.first

    @Synchronized
    fun getOperations(): Map<String, Pair<Operation, Single<FileItem>>> = HashMap(pendingOperations)

    @Synchronized
    fun removeOperations(pathList: Set<String>) {
        pathList.forEach {
            val op = pendingOperations[it]
            // Entries still running, and paths not in the map, are left untouched.
            if (op?.first?.isDone() == true) {
                pendingOperations.remove(it)
                Logger2.logger.info(TAG, "Operation removed: '$it'; ${op.first}")
            }
        }
    }

    @Synchronized
    fun removeOperation(nodePath: String) {
        val op = pendingOperations[nodePath]
        if (op?.first?.isDone() == true) {
            pendingOperations.remove(nodePath)
            Logger2.logger.info(TAG, "Operation removed: '$nodePath'; ${op.first}")
        }
    }

    // Last path segment, ignoring surrounding slashes and spaces
    private fun String.getFileName() =
        trim('/', ' ')
            .let {
                // For " /a/b/ " trimming gives a/b and this gives b; a string without a slash is
                // returned whole.
                it.substring(it.lastIndexOf('/') + 1)
            }

    @Synchronized
    private fun addOperation(path: String, op: Operation, subj: SingleSubject<FileItem>) {
        // Any existing entry for the path is overwritten; the public callers check for one first.
        pendingOperations[path] = op to subj
        Logger2.logger.info(TAG, "Operation added: '$path'; $op")
        operationsSubject.onNext(Unit)
    }

    @Synchronized
    private fun finishOperation(path: String, error: Throwable? = null) {
        pendingOperations[path]?.let {
            // On success error is null, which clears any earlier error on the Operation.
            it.first.setError(error)
            it.first.setDone(true)
            Logger2.logger.info(TAG, "Operation done: '$path'; ${it.first}; error=${it.first.getError()}; done=${it.first.isDone()}")
        } ?: Logger2.logger.info(TAG, "Operation done: not found: '$path'")
    }

    @Synchronized
    private fun addOperations(pathList: List<String>, subj: SingleSubject<FileItem>) {
        Logger2.logger.info(TAG, "Adding multiple operations")
        pathList.forEach {
            // Every batch entry is an OperationDelete; deleteMultiple is the only caller.
            pendingOperations[it] = OperationDelete(it) to subj
            Logger2.logger.info(TAG, "Operation added: '$it'; ${pendingOperations[it]?.first}")
        }
        operationsSubject.onNext(Unit)
    }

    @Synchronized
    private fun finishOperations(pathList: List<String>, error: Throwable? = null) {
        Logger2.logger.info(TAG, "Multiple operations done")
        pathList.forEach {
            // A path missing from the map is only logged, not added.
            pendingOperations[it]?.let { pair ->
                pair.first.setError(error)
                pair.first.setDone(true)
                Logger2.logger.info(TAG, "Operation done: '$it'; ${pair.first}")
            } ?: Logger2.logger.info(TAG, "Operation done: not found: '$it'")
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////


    val service: FilesApi get() = serviceHolder.value

    /**
     * Serves as the lazy initializer for service; the client gets a BASIC-level HTTP logging
     * interceptor routed to Logger2.
     */
    private object ServiceFactory : () -> FilesApi {
        override fun invoke(): FilesApi = createService()

        private fun createService(): FilesApi {
            // The client builder comes from FileManager, so its shared settings apply and logging
            // is added on top.
            val builder = FileManager.getInstance()
                .createHttpClientBuilder()
                .addInterceptor(
                    HttpLoggingInterceptor(HttpLogger).apply { level = HttpLoggingInterceptor.Level.BASIC }
                )
            val client = builder.build()

            return FileManager.getInstance()
                .createRetrofitBuilder()
                .client(client)
                .build().create(FilesApi::class.java)
        }

        /**
         * Forwards each HTTP log line from the interceptor to Logger2 under this class's TAG.
         */
        private object HttpLogger : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Logger2.logger.info(TAG, message)
            }
        }
    }

    /**
     * Subclassing TypeToken gives Gson the target type; a new instance is made for each parse.
     */
    private class TaskStatusTypeToken : TypeToken<TaskStatusLocation>()

    private class FileItemTypeToken : TypeToken<ApiFileEntry>()

    companion object {
        /**
         * Log tag used for every message from this class and its HTTP logger.
         */
        private const val TAG = "FsOper"
    }
}
