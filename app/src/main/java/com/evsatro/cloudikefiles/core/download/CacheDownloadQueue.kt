/*
 * Turns a list of remote file items into local cached copies and emits the list once every item
 * has a usable cache folder. subscribe first checks each item against a Realm CacheInfo record
 * keyed by path. A current cached file is reused, and while offline an older cached file is also
 * accepted; otherwise a fresh cache folder is prepared and the item is queued for download. Queued
 * downloads start only if their summed sizes fit in the cache directory's free space. Each
 * completion may save a new record and then reports through the shared finishOne counter, and the
 * download subscriptions are kept so that cancelling the Single disposes them.
 */
package com.evsatro.cloudikefiles.core.download

import android.os.StatFs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.model.CacheInfo
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikefiles.fs.NetworkStateReceiver
import com.evsatro.logging.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.realm.Realm
import java.io.File
import java.net.UnknownHostException
import java.security.MessageDigest

/**
 * Serves as the source of a Single, and the size of this fixed list is the target count that
 * finishOne waits for before emitting.
 */
class CacheDownloadQueue(
        private val fileItemList: List<FileItem>

) : SingleOnSubscribe<List<FileItem>> {

    /**
     * Holds one subscription per started download; it is cleared when any download fails and
     * disposed when the Single is cancelled.
     */
    private var disposables = CompositeDisposable()

    override fun subscribe(emitter: SingleEmitter<List<FileItem>>) {

        Logger.getLogger().log(TAG, "Start subscribe")

        // fileSize sums only the items that must be downloaded, e.g. two queued files of 100 and
        // 250 bytes give 350, which is later compared with the free space.
        var filesCount = 0
        var fileSize = 0L
        val successFileItems = mutableListOf<FileItem>()
        val downloadFileItems = mutableListOf<DownloadEntry>()

        // Collects a ready item and emits the whole list once every item is done
        fun finishOne(fileItem: FileItem, dirPath: String) = synchronized(successFileItems) {
            // The lock serialises calls from the subscribing thread and from download callbacks on
            // computation threads, so the list and count stay consistent; dirPath "/c/ab" with
            // name "a.txt" yields "/c/ab/a.txt".
            successFileItems.add(FileItem.withFullPath(fileItem, dirPath + File.separator + fileItem.name))
            filesCount++

            if (filesCount == fileItemList.size) {
                Logger.getLogger().log(TAG, "Emit FileItem list - count item(${successFileItems.size}). Total file upload size - $fileSize byte")
                emitter.onSuccess(successFileItems)
            }
        }

        // Free space is read once before any download, and the queued items are checked against it
        // only as one total.
        val availableBytes = getAvailableBytes(FileManager.getCache().ensureCacheDir(false))
        // An empty list has nothing to wait for.
        if (fileItemList.isEmpty()) emitter.onSuccess(successFileItems)

        FileManager.getInstance().getRealm().use { realm ->

            for (fileItem in fileItemList) {

                // Declared var because a missing record is replaced below by a freshly built,
                // unmanaged model.
                var realmResult = realm
                        .where(CacheInfo::class.java)
                        .equalTo("path", fileItem.path)
                        .findFirst()

                // Reuse needs a record, the file present in the recorded folder, and the stored
                // version string equal to the item's version as text.
                if (realmResult != null && File("${realmResult.cachePath}${File.separator}${fileItem.name}").exists() && fileItem.version.toString() == realmResult.version) {

                    Logger.getLogger().log(TAG, "FileItem \"${fileItem.name}\" - is actual and added in result unchanged")

                    finishOne(
                            fileItem,
                            realmResult.cachePath
                    )

                } else if (!NetworkStateReceiver.getNetworkState(FileManager.getContext()).connected) {

                    // When offline, any existing cached copy is accepted even if its version
                    // differs.
                    Logger.getLogger().log(TAG, "Bad network connected")

                    if (realmResult != null && File("${realmResult.cachePath}${File.separator}${fileItem.name}").exists()) {

                        Logger.getLogger().log(TAG, "FileItem \"${fileItem.name}\" - an old version of the file was added to the result")

                        finishOne(
                                fileItem,
                                realmResult.cachePath
                        )

                    } else {

                        Logger.getLogger().log(TAG, " FileItem \"${fileItem.name}\" - error occurred during offline cache work. Realm result == null or file is not exist. Emitter.onError.")

                        // A single uncached item while offline fails the whole Single, and the
                        // return leaves the Realm block so that no downloads start.
                        emitter.onError(UnknownHostException())
                        return

                    }

                } else {

                    // Runs for both new and existing records; it creates the folder and removes
                    // any old file at the target path before downloading.
                    val fileCacheInfoUPD = prepareFileCacheInfo(fileItem)

                    val newFile: Boolean

                    // newFile later decides whether the completion handler writes the model to
                    // Realm.
                    if (realmResult == null) {

                        newFile = true

                        Logger.getLogger().log(TAG, "FileItem \"${fileItem.name}\" - added new cache entry")

                        realmResult = fileCacheInfoUPD

                    } else {

                        newFile = false

                        Logger.getLogger().log(TAG, "FileItem \"${fileItem.name}\" -  existing cache entry has been modified")

                        // An existing record gets its new folder and version right away, before
                        // the download has run.
                        realm.executeTransaction(Realm.Transaction { realmResult.apply {
                            cachePath = fileCacheInfoUPD.cachePath
                            version = fileCacheInfoUPD.version
                        }})
                    }

                    fileSize += fileItem.size

                    // A managed object is tied to this Realm, which closes when the block ends, so
                    // the download callbacks on other threads receive a detached copy.
                    val cacheModel = if (realmResult.isManaged) {
                        realm.copyFromRealm(realmResult)
                    } else {
                        realmResult
                    }

                    downloadFileItems.add(DownloadEntry().apply {
                        this.cacheModel = cacheModel
                        this.fileItem = fileItem
                        needSaveModel = newFile
                    })

                }
            }
        }

        // Equality passes, so 500 bytes needed with 500 bytes free still starts the downloads.
        if (fileSize <= availableBytes) {

            Logger.getLogger().log(TAG, "Starting the file caching process. Amount of elements - ${downloadFileItems.size}. Total file upload size - $fileSize byte")

            for (downItem in downloadFileItems) {

                // The download is started first and then observed by item for progress, errors and
                // completion.
                FileManager.getDownloader().download(downItem.fileItem, downItem.cacheModel.cachePath)

                val disposable = FileManager.getDownloader()
                        .observeDownload(downItem.fileItem)
                        .observeOn(Schedulers.computation())
                        .subscribeBy(
                                onNext = { fileItem ->

                                    Logger.getLogger().log(TAG, "FileItem \"${downItem.fileItem.name}\" - downloading progress ${(fileItem.operation as? OperationDownload)?.progress}")

                                },
                                onError = { error ->

                                    if (error is DownloadCancelled) {

                                        Logger.getLogger().log(TAG, "FileItem \"${downItem.fileItem.name}\" - download cancelled for ${error.reason}")

                                        // Both branches forward the same error to the Single and
                                        // differ only in what they log.
                                        emitter.onError(error)

                                    } else {

                                        Logger.getLogger().log(TAG, "FileItem \"${downItem.fileItem.name}\" - error occurred during download. Error message - ${error.message}")

                                        emitter.onError(error)

                                    }

                                    disposables.clear()

                                },
                                onComplete = {
                                    Logger.getLogger().log(TAG, "FileItem \"${downItem.fileItem.name}\" - download completed successfully")

                                    if (downItem.needSaveModel) {
                                        // Opens a separate Realm on the callback thread; new
                                        // records are stored only after a successful download.
                                        FileManager.getInstance().getRealm().use { realm ->
                                            realm.executeTransaction(Realm.Transaction { transactionRealm ->
                                                Logger.getLogger().log(TAG, "FileItem \"${downItem.fileItem.name}\" - copy to realm or update")
                                                transactionRealm.copyToRealmOrUpdate(downItem.cacheModel)
                                            })
                                        }
                                    }

                                    finishOne(downItem.fileItem, downItem.cacheModel.cachePath)

                                }
                        )

                disposables += disposable

            }

        } else {

            // No download starts; the needed and available byte counts travel with the exception.
            emitter.onError(NotEnoughSpaceException("There is not enough storage space available to download files", fileSize, availableBytes))

        }

        // Registered only after every download subscription has been added, so cancelling the
        // Single disposes all of them.
        emitter.setCancellable { disposables.dispose() }

    }

    /**
     * Builds an unmanaged CacheInfo for the item's latest version: the folder is named from the
     * hash of the parent path, it is created if absent, and any file already at the target path is
     * deleted so the download writes a fresh copy.
     */
    private fun prepareFileCacheInfo(fileItem: FileItem): CacheInfo {

        Logger.getLogger().log(TAG, "FileItem \"${fileItem.name}\" - start preparing to download the latest version of the file")

        // Cache folder is named by the MD5 of the item's parent path
        val folderName = fileItem.path.substringBeforeLast(File.separator).md5()
        val fileDirPath = FileManager.getCache().getCachePath(true) + folderName

        val fileDirPathF = File(fileDirPath)

        // mkdir creates only the last directory level, so the cache root must already exist.
        if (!fileDirPathF.exists()) {
            fileDirPathF.mkdir()
        }

        val fullFileCachePath = fileDirPath + File.separator + fileItem.name

        val fileF = File(fullFileCachePath)

        if (fileF.exists()) {
            fileF.delete()
        }

        Logger.getLogger().log(TAG, "FileItem \"${fileItem.name}\" full file cache path - \"$fullFileCachePath\"")

        val model = CacheInfo()

        model.path = fileItem.path
        model.version = fileItem.version.toString()
        model.cachePath = fileDirPath

        return model

    }

    /**
     * Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
     * 4,096,000.
     */
    private fun getAvailableBytes(path: String): Long {
        val stat = StatFs(path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    private fun String.md5(): String {
        // The 16 digest bytes become 32 lowercase hex characters, so items sharing a parent path
        // share a folder.
        val bytes = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        return bytes.toHex()
    }

    /**
     * "%02x" formats each byte as two digits, e.g. 10 becomes "0a", and a negative byte such as -1
     * becomes "ff".
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Pairs a queued item with its detached cache model; needSaveModel is set to true only when
     * the item had no record before.
     */
    class DownloadEntry {
        lateinit var cacheModel: CacheInfo
        lateinit var fileItem: FileItem
        var needSaveModel: Boolean = true
    }

    companion object {
        private const val TAG = "CacheDownloadQueContent"
    }

}
