/*
 * FileItem is the file or folder model the UI displays, built from a server entry, a stored record
 * or an upload task, with transfer and offline state layered on afterwards. Each `with*` and
 * `map*` helper returns a modified copy and leaves its input unchanged. `create` picks one base
 * source and then applies the stored upload, download and sync rows for the same path in a fixed
 * order. Later steps in that order overwrite the fields that earlier ones set.
 */
package com.evsatro.cloudikefiles.core.dto

import com.evsatro.cloudikefiles.api.model.ApiFileEntry
import com.evsatro.cloudikefiles.core.model.DownloadTask
import com.evsatro.cloudikefiles.core.model.FileRecord
import com.evsatro.cloudikefiles.core.model.SyncItem
import com.evsatro.cloudikefiles.core.model.UploadTask
import com.evsatro.cloudikefiles.fs.FileSizeUtils
import io.realm.Realm
import java.io.File
import java.io.Serializable

/** One file or folder as the UI shows it: the stored record with its operation, transfer and offline state merged in. */
data class FileItem(
    val path: String,
    val name: String = File(path).name,
    val isDirectory: Boolean = false,
    val size: Long = 0,
    val createdAt: Long = 0,
    val modifiedAt: Long = 0,
    val version: Long = 0,
    val hash: String? = null,
    val mimeType: String? = null,
    val previewUrl: String? = null,
    val thumbnailUrl: String? = null,
    val vgaUrl: String? = null,
    val publicHash: String? = null,
    val operation: Operation? = null,
    val offlineStatus: OfflineStatus = OfflineStatus.UNAVAILABLE,
    val localPath: String? = null,
    val cachePath: String? = null
) : Serializable {

    /**
     * `iconType` picks one of these from the folder flag or the file extension.
     */
    enum class IconType {
        APPLICATION, ARCHIVE, AUDIO, DOCUMENT, DOCUMENT_OFFICE, DOCUMENT_TEXT, EBOOK, EBOOK_ADOBE, FOLDER, IMAGE,
        PRESENTATION, PRESENTATION_OFFICE, SPREADSHEET, SPREADSHEET_OFFICE, VIDEO
    }

    /**
     * `withOffline` produces this state from a SyncItem status string.
     */
    enum class OfflineStatus { UNAVAILABLE, PROCESSING, AVAILABLE, ERROR }

    /**
     * Folders always get FOLDER. Otherwise the extension is lowercased and looked up in
     * EXTENSIONS. A null extension or one not in the table gives APPLICATION. For example,
     * "Report.PDF" gives "pdf", which maps to EBOOK_ADOBE.
     */
    val iconType: IconType
        get() = if (isDirectory) IconType.FOLDER else EXTENSIONS[FileSizeUtils.INSTANCE.getExtension(name)?.lowercase()] ?: IconType.APPLICATION

    companion object {
        /**
         * Every key is lowercase, so lookups only match because `iconType` lowercases the
         * extension first.
         */
        private val EXTENSIONS = mapOf(
            "zip" to IconType.ARCHIVE, "rar" to IconType.ARCHIVE, "7z" to IconType.ARCHIVE, "gz" to IconType.ARCHIVE, "tar" to IconType.ARCHIVE,
            "mp3" to IconType.AUDIO, "wav" to IconType.AUDIO, "ogg" to IconType.AUDIO, "m4a" to IconType.AUDIO, "flac" to IconType.AUDIO,
            "doc" to IconType.DOCUMENT_OFFICE, "docx" to IconType.DOCUMENT_OFFICE, "odt" to IconType.DOCUMENT, "rtf" to IconType.DOCUMENT,
            "txt" to IconType.DOCUMENT_TEXT, "md" to IconType.DOCUMENT_TEXT, "csv" to IconType.DOCUMENT_TEXT,
            "epub" to IconType.EBOOK, "fb2" to IconType.EBOOK, "pdf" to IconType.EBOOK_ADOBE,
            "jpg" to IconType.IMAGE, "jpeg" to IconType.IMAGE, "png" to IconType.IMAGE, "gif" to IconType.IMAGE, "bmp" to IconType.IMAGE, "webp" to IconType.IMAGE, "heic" to IconType.IMAGE,
            "ppt" to IconType.PRESENTATION_OFFICE, "pptx" to IconType.PRESENTATION_OFFICE, "odp" to IconType.PRESENTATION,
            "xls" to IconType.SPREADSHEET_OFFICE, "xlsx" to IconType.SPREADSHEET_OFFICE, "ods" to IconType.SPREADSHEET,
            "mp4" to IconType.VIDEO, "mkv" to IconType.VIDEO, "avi" to IconType.VIDEO, "mov" to IconType.VIDEO, "3gp" to IconType.VIDEO
        )

        /**
         * Has an empty path, and every other field keeps its default.
         */
        @JvmStatic
        fun empty(): FileItem = FileItem("")

        /**
         * Takes previewUrl from the large size link and thumbnailUrl from the preview link. A
         * missing links object gives null for both. mimeType and operation stay unset.
         */
        @JvmStatic
        fun fromApiEntry(entry: ApiFileEntry): FileItem = FileItem(
            path = entry.path, isDirectory = entry.isFolder, size = entry.size, createdAt = entry.createdAt,
            modifiedAt = entry.modifiedAt, version = entry.getVersion(), hash = entry.hash,
            previewUrl = entry.links?.sizes?.large?.url, thumbnailUrl = entry.links?.preview?.link?.url,
            vgaUrl = entry.vgaUrl, publicHash = entry.publicHash
        )

        /**
         * When the record has no name, the last path segment is used instead. vgaUrl and
         * publicHash are not carried over from a record.
         */
        @JvmStatic
        fun fromRecord(record: FileRecord, operation: Operation?): FileItem = FileItem(
            path = record.path, name = record.name ?: File(record.path).name, isDirectory = record.isFolder,
            size = record.size, createdAt = record.createdAt, modifiedAt = record.modifiedAt, version = record.revision,
            hash = record.hash, mimeType = record.mimeType, previewUrl = record.previewUrl,
            thumbnailUrl = record.thumbnailUrl, operation = operation
        )

        /**
         * Builds an item at the upload's destination with the upload's size; all other fields keep
         * their defaults.
         */
        @JvmStatic
        fun fromUpload(upload: UploadTask): FileItem = withUpload(FileItem(upload.destPath, size = upload.size), upload)

        /**
         * Replaces any existing operation and leaves localPath unchanged.
         */
        @JvmStatic
        fun withUpload(item: FileItem, upload: UploadTask): FileItem =
            item.copy(operation = OperationUpload(upload.destPath, upload.progress))

        /**
         * Unlike an upload, a download also sets localPath to the download's destination.
         */
        @JvmStatic
        fun withDownload(item: FileItem, download: DownloadTask): FileItem =
            item.copy(operation = OperationDownload(download.sourcePath, download.destPath, download.progress), localPath = download.destPath)

        /**
         * Compares the stored status string against the enum constant names, not the enum values
         * themselves.
         */
        @JvmStatic
        fun withOffline(item: FileItem, sync: SyncItem): FileItem = item.copy(
            localPath = sync.localPath,
            offlineStatus = when (sync.status) {
                SyncItem.SyncStatus.AVAILABLE.name -> OfflineStatus.AVAILABLE
                SyncItem.SyncStatus.SYNC_ERROR.name, SyncItem.SyncStatus.FATAL_SYNC_ERROR.name -> OfflineStatus.ERROR
                // Delete states report UNAVAILABLE, yet localPath is still copied from the sync
                // row. Any unmatched status, including an unknown string, falls through to
                // PROCESSING.
                SyncItem.SyncStatus.DELETE_REQUIRED.name, SyncItem.SyncStatus.DELETING.name -> OfflineStatus.UNAVAILABLE
                else -> OfflineStatus.PROCESSING
            }
        )

        /** The item at [path]: from [entry] when given, else from the stored record, with the stored transfer and offline state. */
        @JvmStatic
        fun create(realm: Realm?, path: String, entry: ApiFileEntry?): FileItem {
            // The server entry comes first, then the stored record at that path, then a bare item
            // holding only the path.
            var item = entry?.let { fromApiEntry(it) }
                ?: realm?.where(FileRecord::class.java)?.equalTo("path", path)?.findFirst()?.let { fromRecord(it, null) }
                ?: FileItem(path)
            // Without a Realm there is no stored transfer or offline state to merge in.
            if (realm == null) return item
            // Each lookup takes only the first matching row.
            realm.where(UploadTask::class.java).equalTo("destPath", path).findFirst()?.let { item = withUpload(item, it) }
            realm.where(DownloadTask::class.java).equalTo("sourcePath", path).findFirst()?.let { item = withDownload(item, it) }
            // Sync is applied last, so when both a download and a sync row exist, the sync's
            // localPath replaces the download destination.
            realm.where(SyncItem::class.java).equalTo("remotePath", path).findFirst()?.let { item = withOffline(item, it) }
            return item
        }

        fun mapItemOperation(item: FileItem, operation: Operation?): FileItem = item.copy(operation = operation)

        fun mapItemUpload(item: FileItem, upload: UploadTask): FileItem = withUpload(item, upload)

        fun toItem(upload: UploadTask): FileItem = fromUpload(upload)

        fun mapItemDownload(item: FileItem, download: DownloadTask): FileItem = withDownload(item, download)

        fun mapItemOffline(item: FileItem, sync: SyncItem): FileItem = withOffline(item, sync)

        /**
         * Changes only cachePath.
         */
        fun withFullPath(item: FileItem, fullPath: String): FileItem = item.copy(cachePath = fullPath)
    }
}
