/*
 * Mirrors one remote folder listing into the local Realm database as a Completable source.
 * subscribe pages through the server listing 500 entries at a time. saveFiles then invalidates the
 * folder's cache entry, writes everything in one SyncTransaction and lets the downloader and
 * uploader finalize the folder. The transaction upserts each entry, deletes local children the
 * server no longer lists, and publishes every touched path.
 */
package com.evsatro.cloudikefiles.core.browser

import com.evsatro.cloudikefiles.api.RestHelper
import com.evsatro.cloudikefiles.api.model.ApiFileEntry
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.model.FileRecord
import com.evsatro.cloudikefiles.fs.safeParentPath2
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.realm.Realm
import java.io.File
import java.net.URLConnection

internal class FileTreeSync(private val dirPath: String) : CompletableOnSubscribe {

    companion object {

        /**
         * Looks up a record by its full path. An existing record is updated in place and keeps its
         * parentPath; only a new record gets parentPath from the entry path. Realm needs the
         * instance to be inside a write transaction.
         */
        fun findOrCreateNode(fileMetadata: ApiFileEntry, realm: Realm): FileRecord {
            val existing = realm.where(FileRecord::class.java).equalTo("path", fileMetadata.path).findFirst()
            return if (existing == null) createNode(fileMetadata, realm) else {
                populateNode(existing, fileMetadata)
                existing
            }
        }

        /**
         * Deletes depth-first: a folder's children, found by a parentPath equal to its path, go
         * before the folder itself. A null argument is ignored, so a failed lookup can be passed
         * straight in.
         */
        fun deleteRecursive(file: FileRecord?, realm: Realm) {
            if (file == null) return

            if (file.isFolder) {
                val children = realm.where(FileRecord::class.java).equalTo("parentPath", file.path).findAll()
                for (child in children) deleteRecursive(child, realm)
            }

            file.deleteFromRealm()
        }

        private fun createNode(fileMetadata: ApiFileEntry, realm: Realm): FileRecord {
            val node = realm.createObject(FileRecord::class.java)
            node.parentPath = fileMetadata.path.safeParentPath2()
            populateNode(node, fileMetadata)
            return node
        }

        private fun populateNode(node: FileRecord, metadata: ApiFileEntry) {
            val owner = metadata.owner
            val links = metadata.links

            val fileName = File(metadata.path).name
            node.path = metadata.path
            // This is guessed from the name's extension alone and is null for names the JDK table
            // does not know, such as most folder names.
            node.mimeType = URLConnection.guessContentTypeFromName(fileName)
            node.name = fileName

            node.isFolder = metadata.isFolder
            node.hash = metadata.hash
            node.etag = metadata.hash
            node.ownerId = owner?.id
            node.previewUrl = links?.sizes?.large?.url
            node.thumbnailUrl = links?.preview?.link?.url
            node.downloadUrl = owner?.url
            node.size = metadata.size

            node.createdAt = metadata.createdAt
            node.modifiedAt = metadata.modifiedAt
            node.syncedAt = metadata.syncedAt
            node.remoteId = metadata.remoteId
            node.revision = metadata.revision
            node.serverName = metadata.serverName
        }
    }

    override fun subscribe(emitter: CompletableEmitter) {
        // The API gets the path without its leading slash, so "/docs/a" is requested as "docs/a".
        // Saving and cache keys use the unchanged dirPath.
        val requestPath = dirPath.trimStart('/')

        var page = 0
        val files = ArrayList<ApiFileEntry>()
        try {
            // Loads the listing page by page until an empty page is returned
            while (true) {
                // Each page blocks this thread; page 2 asks for offset 1000 with limit 500. Only
                // an empty or missing children list ends the loop, so the last request always
                // returns nothing.
                val f = RestHelper.withRetry(FileManager.getBrowser().getApi().getMetadata(
                    FileManager.getInstance().token, requestPath, true, 500, page * 500)
                ).blockingGet()

                // Disposal also leads into the else branch, which then returns without saving or
                // signalling.
                if ((f.children?.size ?: 0) != 0 && !emitter.isDisposed) {
                    files.addAll(f.children!!)
                    page++
                } else {
                    if (!emitter.isDisposed) {
                        saveFiles(dirPath, files)
                        emitter.onComplete()
                        if (files.isEmpty()) {
                            // This fires only when the whole listing was empty.
                            FileManager.getSyncCompleted().onNext(Unit)
                        }
                    }

                    return
                }
            }
        } catch (e: Throwable) {
            // Any failure, including one from saveFiles, ends the Completable with an error and
            // drops the fetched pages.
            emitter.onError(e)
        }
    }

    private fun saveFiles(path: String, files: List<ApiFileEntry>) {
        FileManager.getDirectoryCache().invalidate(path)
        FileManager.getDirectoryCache().invalidate(path)

        val savedPaths = LinkedHashSet<String>()
        FileManager.getInstance().realm.use {
            it.executeTransaction(SyncTransaction(path, files, savedPaths))
        }
        // The listing now holds finished transfers, so they stop being overlaid on it.
        FileManager.getDownloader().finalizeDirectory(path)
        FileManager.getUploader().finalizeDirectory(path)
    }

    // Stores the fetched entries and deletes local entries of the folder that are no longer on the server
    private class SyncTransaction(
            private val dirPath: String,
            private val files: List<ApiFileEntry>,
            private val savedPaths: MutableSet<String>
    ) : Realm.Transaction {

        override fun execute(realm: Realm) {
            // Example: locally the folder holds a and b, and the server lists b and c. b is
            // updated, c is created, a is deleted with its subtree, and the subject receives [b,
            // c, a].
            val savedFiles = realm.where(FileRecord::class.java).equalTo("parentPath", dirPath).findAll()
            val paths = savedFiles.map { it.path }.toHashSet()

            for (f in files) {
                findOrCreateNode(f, realm)
                paths.remove(f.path)
                savedPaths.add(f.path)
            }

            for (p in paths) {
                val file = realm.where(FileRecord::class.java).equalTo("parentPath", dirPath).equalTo("path", p).findFirst()
                deleteRecursive(file, realm)
                savedPaths.add(p)
            }

            // Synchronous observers run while the transaction is still open, before it commits.
            FileManager.getSyncSubject().onNext(savedPaths)
        }
    }
}
