/*
 * Pages through the backend's album list and mirrors it into the local database as an RxJava
 * Completable source. The fetch runs on the subscribing thread and blocks on each request. Any
 * thrown error becomes onError. It calls clearAlbumCache first, syncs each page of 100 in its own
 * transaction, and finally runs AlbumMapper.clearAlbums unless the fetch was cancelled.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.logging.Logger2
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.network.PhotoApi
import com.evsatro.cloudikephotos.network.RetryPolicyKt.withRetry
import com.evsatro.cloudikephotos.network2.ModeSuffix.getSuffix
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import java.util.Locale

private const val TAG = "PhFetchAlbums"

class AlbumsFetcher(
    private val shared: Boolean,
    private val evsatroService: PhotoApi,
    private val db: PhotoDatabase
) : CompletableOnSubscribe {

    private val logTag = TAG + getSuffix(shared)

    override fun subscribe(emitter: CompletableEmitter) {
        Logger2.logger.info(logTag, "Start reading from backend")
        try {
            // Exceptions from blockingGet or from the database transactions are caught below and
            // passed to onError.
            fetchAlbums(emitter)
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.onError(e)
        } finally {
            Logger2.logger.info(logTag, "Finished reading from backend")
        }
    }

    private fun fetchAlbums(emitter: CompletableEmitter) {
        // offset counts pages, not items, and each request skips offset * limit albums: the third
        // request (offset 2) starts at item 200.
        var offset = 0
        var totalUpdateTime = 0L
        var totalReadAlbums = 0
        val limit = 100
        val albumsDao = db.albumDao().apply {
            clearAlbumCache()
        }
        do {
            val resp = withRetry(
                evsatroService.getAlbums(
                    PhotoManager.INSTANCE.token,
                    PhotoManager.INSTANCE.getProfileId(shared),
                    albumTypes,
                    offset * limit,
                    limit
                )
            ).blockingGet()
            // Disposal is checked only after a request returns. A cancel therefore still waits for
            // the current page to arrive, but that page is never written.
            if (emitter.isDisposed) {
                Logger2.logger.info(logTag, "Reading backend cancelled")
                break
            }
            val albums = resp.embedded.albums

            // An empty page ends paging, and this is the only exit besides cancellation.
            if (albums.isEmpty()) break

            Logger2.logger.debug(logTag, "Albums read: ${albums.size}")
            totalReadAlbums += albums.size

            // The timing covers only database work, not the network wait.
            val updateStart = System.currentTimeMillis()
            db.runInTransaction(Runnable { AlbumMapper.syncAlbums(albums, albumsDao) })
            totalUpdateTime += System.currentTimeMillis() - updateStart

            offset++
        } while (true)
        // Skipped after cancellation, so a cancelled fetch keeps the pages already written and
        // never runs clearAlbums.
        if (!emitter.isDisposed) {
            val updateStart = System.currentTimeMillis()
            db.runInTransaction(Runnable { AlbumMapper.clearAlbums(albumsDao) })
            totalUpdateTime += System.currentTimeMillis() - updateStart
        }
        Logger2.logger.debug(logTag, "Total albums read: $totalReadAlbums")
        Logger2.logger.verbose(logTag, "Update albums in db took $totalUpdateTime")
    }

    companion object {
        /**
         * Type names are lowercased with Locale.ROOT so the query values do not depend on the
         * device language.
         */
        private val albumTypes = listOf(
            AlbumItem.Type.SIMPLE.name.toLowerCase(Locale.ROOT),
            AlbumItem.Type.SHARED.name.toLowerCase(Locale.ROOT),
            AlbumItem.Type.SMART.name.toLowerCase(Locale.ROOT),
        )
    }
}
