/*
 * Declares the abstract album storage operations: clearing, resetting, deleting, inserting,
 * updating and loading albums together with their covers. deleteAlbumWithPhotos is the one
 * concrete method, and it chains two abstract deletes in a fixed order. Paged loading returns a
 * DataSource.Factory of AlbumWithCover, while single lookups return an entity or a cover snapshot.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import androidx.paging.DataSource;
import com.evsatro.cloudikephotos.core.data.combined.AlbumWithCover;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class AlbumDao {
  public static final Companion Companion = new Companion(null);
  
  public abstract void clearAlbumCache();
  
  public abstract void deleteAllAlbumPhotos();
  
  public abstract void deleteAllAlbums();
  
  public abstract void deleteAlbumById(String albumId);
  
  /**
   * Photos are deleted first. deleteAlbumById runs only after deleteAlbumPhotos returns, so an
   * exception there leaves the album row in place.
   */
  public void deleteAlbumWithPhotos(String albumId) {
    deleteAlbumPhotos(albumId);
    deleteAlbumById(albumId);
  }
  
  public abstract void deleteAlbumPhotos(String albumId);
  
  public abstract List<Long> insertAlbums(List<AlbumEntity> albums);
  
  /**
   * Returns a factory rather than a list, so a paging library can create data sources that load
   * albums page by page.
   */
  public abstract DataSource.Factory<Integer, AlbumWithCover> loadAllAlbums();
  
  public abstract AlbumEntity loadAlbum(String albumId);
  
  public abstract AlbumWithCover loadAlbumSnapshot(String albumId);
  
  public abstract void resetAlbums();
  
  public abstract void updateAlbums(List<AlbumEntity> albums);
  
  public static final class Companion {
    private Companion() {}
    
    public Companion(DefaultConstructorMarker marker) { this(); }
  }
}
