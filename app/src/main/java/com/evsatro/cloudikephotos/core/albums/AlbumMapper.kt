/*
 * Converts backend album DTOs into AlbumEntity rows and writes them through AlbumDao. syncAlbums
 * inserts a batch, then updates the rows whose insert was skipped. clearAlbums deletes album
 * photos before albums. Neither opens a transaction itself, so the caller wraps each call in one.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.api.dto.AlbumDto
import com.evsatro.cloudikephotos.core.data.dao.AlbumDao
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import java.util.Locale

object AlbumMapper {

    fun syncAlbums(albumList: List<AlbumDto>, albumsDao: AlbumDao) {
        val locale = Locale.getDefault()
        // The default locale is read once per batch, so every description in the batch is
        // lowercased the same way.
        val albums = albumList.map { album -> buildAlbumEntity(album, locale) }
        val insertResult = albumsDao.insertAlbums(albums)
        val updatedAlbums = mutableListOf<AlbumEntity>()
        // Albums whose insert returned -1 were not inserted, so they are updated instead
        insertResult.forEachIndexed { i, result ->
            if (result == -1L) {
                // insertResult is in the same order as albums, so index i picks the entity whose
                // insert was skipped.
                updatedAlbums.add(albums[i])
            }
        }
        albumsDao.updateAlbums(updatedAlbums)
    }

    fun clearAlbums(albumsDao: AlbumDao) {
        albumsDao.deleteAllAlbumPhotos()
        albumsDao.deleteAllAlbums()
    }


    /**
     * Uses the current default locale for the lowercased description, the same way syncAlbums
     * does.
     */
    fun AlbumDto.toAlbumEntity(): AlbumEntity = buildAlbumEntity(this, Locale.getDefault())

    private fun buildAlbumEntity(album: AlbumDto, locale: Locale): AlbumEntity {
        return AlbumEntity(
            album.id,
            album.embedded?.cover?.id,
            album.createdAt,
            album.updatedAt,
            album.description,
            album.description?.toLowerCase(locale),
            album.type,
            album.itemsCount,
            album.firstPhotoCreatedAt,
            album.lastPhotoCreatedAt,
            album.sharedHash,
            album.isSharedEdit,
            album.links?.shared?.href,
            true
        )
    }

}
