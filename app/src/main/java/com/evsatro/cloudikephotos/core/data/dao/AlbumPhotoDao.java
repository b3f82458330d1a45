/*
 * Declares abstract data operations for photo-to-album link rows, most of them scoped to one album
 * id: bulk insert and update of link entities, per-album mark and delete calls, a full clear, and
 * a paged timeline source.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.paging.DataSource;
import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;

import java.util.List;

public abstract class AlbumPhotoDao {
  public abstract void clearAll();
  
  public abstract void deleteMissingAlbumPhotos(String albumId);
  
  public abstract List<Long> insertAlbumPhotos(List<PhotoToAlbumEntity> entities);
  
  public abstract DataSource.Factory<Integer, TimelineItem> loadAlbumPhotos(String albumId);
  
  public abstract void markAlbumPhotosMissing(String albumId);
  
  public abstract void updateAlbumPhotos(List<PhotoToAlbumEntity> entities);
}
