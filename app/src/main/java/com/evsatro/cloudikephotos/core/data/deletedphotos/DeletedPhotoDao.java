/*
 * Abstract query contract over the deleted-photo table: an emptiness test, a full listing, a
 * single lookup and a bulk deletion.
 */
package com.evsatro.cloudikephotos.core.data.deletedphotos;

import java.util.List;

public abstract class DeletedPhotoDao {
    public abstract boolean isEmpty();

    public abstract List<DeletedPhoto> getAll();

    public abstract DeletedPhoto findDeletedPhoto(String localPath, String fileName, long fileSize);

    public abstract void deleteAll();
}
