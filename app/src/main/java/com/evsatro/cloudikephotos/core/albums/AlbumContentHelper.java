/*
 * Records that backend items belong to an album by upserting one PhotoToAlbumEntity per item, made
 * from the item id, the album id and true. It inserts every row first, then passes only the rows
 * whose insert reported -1 to an update call. Rows are matched to insert results by position, so
 * the DAO must return one result per row, in the same order as the list it was given.
 */
package com.evsatro.cloudikephotos.core.albums;

import com.evsatro.cloudikephotos.api.dto.BackendItem;
import com.evsatro.cloudikephotos.core.data.dao.AlbumPhotoDao;
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class AlbumContentHelper {
    public static final AlbumContentHelper INSTANCE = new AlbumContentHelper();
    private AlbumContentHelper() {}

    public final void addContent(@NotNull String albumId, @NotNull List<BackendItem> mediaItemList,
                           @NotNull AlbumPhotoDao albumContentDao) {
        List updatingAlbumsPhotosList = (List) (new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) mediaItemList, 10)));

        PhotoToAlbumEntity entity;

        BackendItem item;
        // The entity is built in the loop body and added in the for-update clause, so each item
        // yields exactly one entity in input order.
        for (Iterator iterator = mediaItemList.iterator(); iterator.hasNext(); updatingAlbumsPhotosList.add(entity)) {
            item = (BackendItem) iterator.next();
            entity = new PhotoToAlbumEntity(item.getId(), albumId, true);
        }
        List<Long> insertResult = albumContentDao.insertAlbumPhotos(updatingAlbumsPhotosList);
        // Entities whose insert returned -1 are passed on to the update call
        Collection<PhotoToAlbumEntity> updatingAlbumsPhotosListFiltered = new ArrayList<>();
        int index = 0;
        // For example, insert results [5, -1, 7] select only the second entity, which then goes to
        // updateAlbumPhotos.
        for (Long rowId : insertResult) {
            PhotoToAlbumEntity failedEntity;
            if (rowId.longValue() == -1L) {
                failedEntity = (PhotoToAlbumEntity) updatingAlbumsPhotosList.get(index);
            } else {
                failedEntity = null;
            }
            if (failedEntity != null) {
                updatingAlbumsPhotosListFiltered.add(failedEntity);
            }
            index++;
        }

        // The update is called even when no insert reported -1, in which case it gets an empty
        // list.
        albumContentDao.updateAlbumPhotos((List) updatingAlbumsPhotosListFiltered);
    }
}
