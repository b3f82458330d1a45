package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.k.a.f;
import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j;
import androidx.room.m;
import androidx.room.q;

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
  private final j __db;
  
  private final c_2<PhotoToAlbumEntity> __insertionAdapterOfPhotoToAlbumEntity;
  
  private final q __preparedStmtOfClearAll;
  
  private final q __preparedStmtOfDeleteMissingAlbumPhotos;
  
  private final q __preparedStmtOfMarkAlbumPhotosMissing;
  
  private final b_2<PhotoToAlbumEntity> __updateAdapterOfPhotoToAlbumEntity;
  
  public AlbumPhotoDaoImpl(j db) {
    this.__db = db;
    this.__insertionAdapterOfPhotoToAlbumEntity = new c_2<PhotoToAlbumEntity>(db) {
        @Override
        public String a() { return "INSERT OR IGNORE INTO `photo_to_album` (`photo_id_r`,`album_id_r`,`is_exist`) VALUES (?,?,?)"; }
        
        @Override
        public void a(f stmt, PhotoToAlbumEntity entity) {
          if (entity.getPhotoId() == null) {
            stmt.a(1);
          } else {
            stmt.a(1, entity.getPhotoId());
          } 
          if (entity.getAlbumId() == null) {
            stmt.a(2);
          } else {
            stmt.a(2, entity.getAlbumId());
          } 
          // The flag is stored as 1 or 0, the values the mark and delete statements test.
          stmt.a(3, entity.isExist() ? 1 : 0);
        }
      };
    this.__updateAdapterOfPhotoToAlbumEntity = new b_2<PhotoToAlbumEntity>(db) {
        @Override
        public String a() { return "UPDATE OR ABORT `photo_to_album` SET `photo_id_r` = ?,`album_id_r` = ?,`is_exist` = ? WHERE `photo_id_r` = ? AND `album_id_r` = ?"; }
        
        @Override
        public void a(f stmt, PhotoToAlbumEntity entity) {
          if (entity.getPhotoId() == null) {
            stmt.a(1);
          } else {
            stmt.a(1, entity.getPhotoId());
          } 
          if (entity.getAlbumId() == null) {
            stmt.a(2);
          } else {
            stmt.a(2, entity.getAlbumId());
          } 
          stmt.a(3, entity.isExist() ? 1 : 0);
          // Positions 4 and 5 repeat the ids for the WHERE clause.
          if (entity.getPhotoId() == null) {
            stmt.a(4);
          } else {
            stmt.a(4, entity.getPhotoId());
          } 
          if (entity.getAlbumId() == null) {
            stmt.a(5);
          } else {
            stmt.a(5, entity.getAlbumId());
          } 
        }
      };
    this.__preparedStmtOfMarkAlbumPhotosMissing = new q(db) {
        @Override
        public String a() { return "UPDATE photo_to_album SET is_exist = 0 WHERE album_id_r = ?"; }
      };
    this.__preparedStmtOfDeleteMissingAlbumPhotos = new q(db) {
        @Override
        public String a() { return "DELETE FROM photo_to_album WHERE album_id_r = ? AND is_exist = 0"; }
      };
    this.__preparedStmtOfClearAll = new q(db) {
        @Override
        public String a() { return "DELETE FROM photo_to_album"; }
      };
  }
  
  @Override
  public void clearAll() {
    this.__db.f();
    f stmt = this.__preparedStmtOfClearAll.c();
    this.__db.g();
    try {
      stmt.a();
      this.__db.k();
    } finally {
      this.__db.h();
      this.__preparedStmtOfClearAll.a(stmt);
    } 
  }
  
  @Override
  public void deleteMissingAlbumPhotos(String albumId) {
    this.__db.f();
    f stmt = this.__preparedStmtOfDeleteMissingAlbumPhotos.c();
    if (albumId == null) {
      stmt.a(1);
    } else {
      stmt.a(1, albumId);
    } 
    this.__db.g();
    try {
      stmt.a();
      this.__db.k();
    } finally {
      this.__db.h();
      this.__preparedStmtOfDeleteMissingAlbumPhotos.a(stmt);
    } 
  }
  
  @Override
  public List<Long> insertAlbumPhotos(List<PhotoToAlbumEntity> entities) {
    this.__db.f();
    this.__db.g();
    try {
      List<Long> list = this.__insertionAdapterOfPhotoToAlbumEntity.a(entities);
      this.__db.k();
      return list;
    } finally {
      this.__db.h();
    } 
  }
  
  @Override
  public androidx.j.d.a_2<Integer, TimelineItem> loadAlbumPhotos(String albumId) {
    // The INNER JOIN keeps only photos whose backend_id is linked to the album. The LEFT JOIN
    // keeps photos without a photo_attr row. Deleted photos and header rows are excluded, and
    // results come newest first.
    final m _statement = m.a("\n        SELECT\n            photo_autoid,\n            backend_id,\n            user_id,\n            created_orig_at,\n            updated_at,\n            description,\n            media_type,\n            width,\n            height,\n            preview_url,\n            small_url,\n            middle_url,\n            size,\n            file_path,\n            upload_status,\n            is_header\n        FROM photo_master\n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n            INNER JOIN photo_to_album ON photo_master.backend_id = photo_to_album.photo_id_r\n        WHERE\n            photo_to_album.album_id_r = ?\n            AND\n            is_deleted = 0\n            AND\n            is_header = 0\n        ORDER BY created_orig_at DESC \n    ", 1);
    if (albumId == null) {
      _statement.a(1);
    } else {
      _statement.a(1, albumId);
    } 
    return new androidx.j.d.a_2<Integer, TimelineItem>() {
        @Override
        public androidx.room.b.a_2<TimelineItem> a() {
          // This lists every table the query reads; a table added to the query belongs here too.
          return new androidx.room.b.a_2<TimelineItem>(AlbumPhotoDaoImpl.this.__db, _statement, false, new String[] { "photo_master", "photo_attr", "photo_to_album" }) {
              @Override
              protected List<TimelineItem> a(Cursor cursor) {
                // Column indexes are looked up by name once, before the row loop.
                int autoIdIndex = androidx.room.c.b_2.b(cursor, "photo_autoid");
                int backendIdIndex = androidx.room.c.b_2.b(cursor, "backend_id");
                int userIdIndex = androidx.room.c.b_2.b(cursor, "user_id");
                int createdOrigAtIndex = androidx.room.c.b_2.b(cursor, "created_orig_at");
                int updatedAtIndex = androidx.room.c.b_2.b(cursor, "updated_at");
                int descriptionIndex = androidx.room.c.b_2.b(cursor, "description");
                int mediaTypeIndex = androidx.room.c.b_2.b(cursor, "media_type");
                int widthIndex = androidx.room.c.b_2.b(cursor, "width");
                int heightIndex = androidx.room.c.b_2.b(cursor, "height");
                int previewUrlIndex = androidx.room.c.b_2.b(cursor, "preview_url");
                int smallUrlIndex = androidx.room.c.b_2.b(cursor, "small_url");
                int middleUrlIndex = androidx.room.c.b_2.b(cursor, "middle_url");
                int sizeIndex = androidx.room.c.b_2.b(cursor, "size");
                int filePathIndex = androidx.room.c.b_2.b(cursor, "file_path");
                int uploadStatusIndex = androidx.room.c.b_2.b(cursor, "upload_status");
                int isHeaderIndex = androidx.room.c.b_2.b(cursor, "is_header");
                List<TimelineItem> list = new ArrayList<>(cursor.getCount());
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
    this.__db.f();
    f stmt = this.__preparedStmtOfMarkAlbumPhotosMissing.c();
    if (albumId == null) {
      stmt.a(1);
    } else {
      stmt.a(1, albumId);
    } 
    this.__db.g();
    try {
      stmt.a();
      this.__db.k();
    } finally {
      this.__db.h();
      this.__preparedStmtOfMarkAlbumPhotosMissing.a(stmt);
    } 
  }
  
  @Override
  public void updateAlbumPhotos(List<PhotoToAlbumEntity> entities) {
    this.__db.f();
    this.__db.g();
    try {
      this.__updateAdapterOfPhotoToAlbumEntity.a(entities);
      this.__db.k();
      return;
    } finally {
      this.__db.h();
    } 
  }
}
