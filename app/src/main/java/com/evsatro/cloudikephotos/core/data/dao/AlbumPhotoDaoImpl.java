/*
 * Implements the photo-to-album link operations on Room. Every write method first asserts it is
 * off the main thread, then runs its statement inside its own transaction and commits only when
 * the statement returns. The three shared statements are acquired per call, bound with the album
 * id, and released in a finally block so later calls can reuse them. loadAlbumPhotos joins the
 * links with photo rows and hands them out page by page through a paging factory.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.paging.DataSource;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * This Room DAO manages photo_to_album, which links a photo backend_id to an album with an
 * is_exist flag. Links are resynced by marking them missing, re-inserting or updating, then
 * deleting what stays missing.
 */
public final class AlbumPhotoDaoImpl extends AlbumPhotoDao {
  /**
   * Every statement, transaction and paged query below runs against this database.
   */
  private final RoomDatabase __db;
  
  /**
   * Built once in the constructor and reused for each call to insertAlbumPhotos.
   */
  private final EntityInsertionAdapter<PhotoToAlbumEntity> __insertionAdapterOfPhotoToAlbumEntity;
  
  /**
   * Each shared statement is compiled once and reused, and every caller acquires, binds, runs and
   * releases it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;
  
  private final SharedSQLiteStatement __preparedStmtOfDeleteMissingAlbumPhotos;
  
  private final SharedSQLiteStatement __preparedStmtOfMarkAlbumPhotosMissing;
  
  /**
   * Matches rows by both photo id and album id, so it can change only links that already exist.
   */
  private final EntityDeletionOrUpdateAdapter<PhotoToAlbumEntity> __updateAdapterOfPhotoToAlbumEntity;
  
  public AlbumPhotoDaoImpl(RoomDatabase db) {
    this.__db = db;
    // INSERT OR IGNORE skips a row that breaks a table constraint instead of failing the batch,
    // and that row is left unchanged. Room reports a skipped row as -1 in the returned id list.
    this.__insertionAdapterOfPhotoToAlbumEntity = new EntityInsertionAdapter<PhotoToAlbumEntity>(db) {
        @Override
        public String createQuery() { return "INSERT OR IGNORE INTO `photo_to_album` (`photo_id_r`,`album_id_r`,`is_exist`) VALUES (?,?,?)"; }
        
        @Override
        public void bind(SupportSQLiteStatement stmt, PhotoToAlbumEntity entity) {
          // A null id is bound as SQL NULL instead of failing.
          if (entity.getPhotoId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindString(1, entity.getPhotoId());
          } 
          if (entity.getAlbumId() == null) {
            stmt.bindNull(2);
          } else {
            stmt.bindString(2, entity.getAlbumId());
          } 
          // The flag is stored as 1 or 0, the values the mark and delete statements test.
          stmt.bindLong(3, entity.isExist() ? 1 : 0);
        }
      };
    // UPDATE OR ABORT makes a constraint violation throw. That ends updateAlbumPhotos before
    // setTransactionSuccessful, so its whole batch is rolled back.
    this.__updateAdapterOfPhotoToAlbumEntity = new EntityDeletionOrUpdateAdapter<PhotoToAlbumEntity>(db) {
        @Override
        public String createQuery() { return "UPDATE OR ABORT `photo_to_album` SET `photo_id_r` = ?,`album_id_r` = ?,`is_exist` = ? WHERE `photo_id_r` = ? AND `album_id_r` = ?"; }
        
        @Override
        public void bind(SupportSQLiteStatement stmt, PhotoToAlbumEntity entity) {
          // Example: photo p1, album a1 and existing true bind p1, a1, 1, p1, a1, which sets the
          // flag to 1 on that one link.
          if (entity.getPhotoId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindString(1, entity.getPhotoId());
          } 
          if (entity.getAlbumId() == null) {
            stmt.bindNull(2);
          } else {
            stmt.bindString(2, entity.getAlbumId());
          } 
          stmt.bindLong(3, entity.isExist() ? 1 : 0);
          // Positions 4 and 5 repeat the ids for the WHERE clause.
          if (entity.getPhotoId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, entity.getPhotoId());
          } 
          // A null id leaves the row unmatched, since a comparison with NULL is never true in SQL,
          // so that entity updates nothing.
          if (entity.getAlbumId() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, entity.getAlbumId());
          } 
        }
      };
    // Clears the flag on every link of one album, the first step of a resync.
    this.__preparedStmtOfMarkAlbumPhotosMissing = new SharedSQLiteStatement(db) {
        @Override
        public String createQuery() { return "UPDATE photo_to_album SET is_exist = 0 WHERE album_id_r = ?"; }
      };
    // Removes only those links of the album whose flag is still 0, the last step of a resync.
    this.__preparedStmtOfDeleteMissingAlbumPhotos = new SharedSQLiteStatement(db) {
        @Override
        public String createQuery() { return "DELETE FROM photo_to_album WHERE album_id_r = ? AND is_exist = 0"; }
      };
    // Has no WHERE clause, so it empties the table for all albums at once.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(db) {
        @Override
        public String createQuery() { return "DELETE FROM photo_to_album"; }
      };
  }
  
  @Override
  public void clearAll() {
    // Room throws here when this is called on the main thread, unless the database allows
    // main-thread queries.
    this.__db.assertNotMainThread();
    SupportSQLiteStatement stmt = this.__preparedStmtOfClearAll.acquire();
    this.__db.beginTransaction();
    try {
      // The count of deleted rows is discarded.
      stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran. The statement is released
      // even after a failure, so later calls can acquire it.
      this.__db.endTransaction();
      this.__preparedStmtOfClearAll.release(stmt);
    } 
  }
  
  @Override
  public void deleteMissingAlbumPhotos(String albumId) {
    this.__db.assertNotMainThread();
    SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteMissingAlbumPhotos.acquire();
    // With a null album id, the clause album_id_r = NULL matches no row, so nothing is deleted.
    if (albumId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, albumId);
    } 
    this.__db.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteMissingAlbumPhotos.release(stmt);
    } 
  }
  
  @Override
  public List<Long> insertAlbumPhotos(List<PhotoToAlbumEntity> entities) {
    this.__db.assertNotMainThread();
    this.__db.beginTransaction();
    try {
      // Returns one id per entity, in the order given.
      List<Long> list = this.__insertionAdapterOfPhotoToAlbumEntity.insertAndReturnIdsList(entities);
      this.__db.setTransactionSuccessful();
      return list;
    } finally {
      this.__db.endTransaction();
    } 
  }
  
  @Override
  public DataSource.Factory<Integer, TimelineItem> loadAlbumPhotos(String albumId) {
    // The INNER JOIN keeps only photos whose backend_id is linked to the album. The LEFT JOIN
    // keeps photos without a photo_attr row. Deleted photos and header rows are excluded, and
    // results come newest first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT\n            photo_autoid,\n            backend_id,\n            user_id,\n            created_orig_at,\n            updated_at,\n            description,\n            media_type,\n            width,\n            height,\n            preview_url,\n            small_url,\n            middle_url,\n            size,\n            file_path,\n            upload_status,\n            is_header\n        FROM photo_master\n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n            INNER JOIN photo_to_album ON photo_master.backend_id = photo_to_album.photo_id_r\n        WHERE\n            photo_to_album.album_id_r = ?\n            AND\n            is_deleted = 0\n            AND\n            is_header = 0\n        ORDER BY created_orig_at DESC \n    ", 1);
    // The id is bound once here, and every data source this factory creates reuses the same bound
    // query.
    if (albumId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, albumId);
    } 
    return new DataSource.Factory<Integer, TimelineItem>() {
        // A new data source is created each time the previous one is invalidated by a change to a
        // listed table. Passing false runs the count and page queries outside a transaction.
        @Override
        public LimitOffsetDataSource<TimelineItem> create() {
          // This lists every table the query reads; a table added to the query belongs here too.
          return new LimitOffsetDataSource<TimelineItem>(AlbumPhotoDaoImpl.this.__db, _statement, false, new String[] { "photo_master", "photo_attr", "photo_to_album" }) {
              @Override
              protected List<TimelineItem> convertRows(Cursor cursor) {
                // Column indexes are looked up by name once, before the row loop.
                int autoIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
                int backendIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
                int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                int createdOrigAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
                int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
                int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                int mediaTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
                int widthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "width");
                int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "height");
                int previewUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
                int smallUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
                int middleUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
                int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                int filePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
                int uploadStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
                int isHeaderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_header");
                // Capacity is the cursor's row count, which is one page, not the whole album.
                List<TimelineItem> list = new ArrayList<>(cursor.getCount());
                // The cursor starts before the first row, so moveToNext visits every row once.
                while (cursor.moveToNext()) {
                  long autoId = cursor.getLong(autoIdIndex);
                  String backendId = cursor.getString(backendIdIndex);
                  // user_id and updated_at may be NULL and are kept as null rather than read as
                  // numbers.
                  Long userId = cursor.isNull(userIdIndex) ? null : Long.valueOf(cursor.getLong(userIdIndex));
                  long createdOrigAt = cursor.getLong(createdOrigAtIndex);
                  Long updatedAt = cursor.isNull(updatedAtIndex) ? null : Long.valueOf(cursor.getLong(updatedAtIndex));
                  String description = cursor.getString(descriptionIndex);
                  String mediaType = cursor.getString(mediaTypeIndex);
                  int width = cursor.getInt(widthIndex);
                  int height = cursor.getInt(heightIndex);
                  String previewUrl = cursor.getString(previewUrlIndex);
                  String smallUrl = cursor.getString(smallUrlIndex);
                  String middleUrl = cursor.getString(middleUrlIndex);
                  long size = cursor.getLong(sizeIndex);
                  String filePath = cursor.getString(filePathIndex);
                  String uploadStatus = cursor.getString(uploadStatusIndex);
                  // This is always false here, since the query filters to is_header = 0.
                  boolean isHeader = cursor.getInt(isHeaderIndex) != 0;
                  // Arguments must stay in the order of the TimelineItem constructor parameters.
                  // Many of them share a type, so swapping two strings would still compile but
                  // would misplace data.
                  list.add(new TimelineItem(autoId, backendId, userId, createdOrigAt, updatedAt, description, mediaType, width, height, previewUrl, smallUrl, middleUrl, size, filePath, uploadStatus, isHeader));
                } 
                return list;
              }
            };
        }
      };
  }
  
  @Override
  public void markAlbumPhotosMissing(String albumId) {
    this.__db.assertNotMainThread();
    SupportSQLiteStatement stmt = this.__preparedStmtOfMarkAlbumPhotosMissing.acquire();
    if (albumId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, albumId);
    } 
    this.__db.beginTransaction();
    try {
      // Example of a resync for album a1 linked to p1, p2 and p3: this sets all three to 0,
      // updateAlbumPhotos sets p1 and p2 back to 1, and deleteMissingAlbumPhotos removes only p3.
      // Each step commits on its own, so the three steps do not form one transaction.
      stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfMarkAlbumPhotosMissing.release(stmt);
    } 
  }
  
  @Override
  public void updateAlbumPhotos(List<PhotoToAlbumEntity> entities) {
    this.__db.assertNotMainThread();
    this.__db.beginTransaction();
    try {
      // handleMultiple runs the update once per entity. An entity with no matching link changes
      // nothing and is not inserted.
      this.__updateAdapterOfPhotoToAlbumEntity.handleMultiple(entities);
      this.__db.setTransactionSuccessful();
      return;
    } finally {
      this.__db.endTransaction();
    } 
  }
}
