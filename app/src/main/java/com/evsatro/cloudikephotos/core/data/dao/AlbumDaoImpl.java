/*
 * Stores and reads photo albums in a local SQLite database through Room, implementing the abstract
 * AlbumDao. Single albums load as AlbumEntity. An album joined with its cover photo row and that
 * photo's attribute row loads as AlbumWithCover, either one at a time or as pages ordered by last
 * update. Writes use statements prepared once in the constructor and reused by acquire and
 * release. Each write runs in its own transaction and commits only if it finishes without
 * throwing. The is_exist flag supports a mark-and-sweep refresh: clearAlbumCache marks every album
 * absent, then deleteAllAlbumPhotos and deleteAllAlbums remove whatever stayed absent, in that
 * order.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.util.DBUtil;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.paging.DataSource;

import androidx.room.util.CursorUtil;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.combined.AlbumWithCover;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete AlbumDao. Every method except the overridden deleteAlbumWithPhotos runs its own SQL
 * against __db. That method defers to the base class and only adds a transaction around it.
 */
public final class AlbumDaoImpl extends AlbumDao {
  /**
   * Database every query and transaction goes through. Passed in by the caller and shared with the
   * adapters and statements built in the constructor.
   */
  private final androidx.room.RoomDatabase __db;

  /**
   * Writes AlbumEntity rows with INSERT OR IGNORE. A row whose key already exists is left
   * unchanged, not replaced.
   */
  private final androidx.room.EntityInsertionAdapter<AlbumEntity> __insertionAdapterOfAlbumEntity;

  /**
   * Rewrites every album column for rows matched by the entity's own id. Used by updateAlbums.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<AlbumEntity> __updateAdapterOfAlbumEntity;

  /**
   * Sets is_exist to 0 on every album row. This is the first step of the mark-and-sweep refresh.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAllNotExist;

  /**
   * Sets is_exist back to 1 for one album_id, so that album survives the sweep that deletes rows
   * flagged 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkExist;

  /**
   * Removes every album row whose is_exist is still 0. Despite the method name deleteAllAlbums,
   * this is what that method runs.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteNotExistAlbums;

  /**
   * Removes photo_to_album links whose album row is flagged is_exist = 0. Backs
   * deleteAllAlbumPhotos.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlbumPhotos;

  /**
   * Removes every photo_to_album link for one album id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePhotosInAlbum;

  /**
   * Removes the single album row with a given album_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlbumById;

  /**
   * Removes every album row regardless of flags. Backs resetAlbums.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAlbums;

  /**
   * Builds the adapters and shared statements up front. Each supplies its SQL through createQuery,
   * and Room compiles that SQL when the statement is needed.
   */
  public AlbumDaoImpl(final androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbumEntity = new androidx.room.EntityInsertionAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // Fourteen placeholders, matched one-to-one by bind positions 1 to 14 below. With OR
        // IGNORE, a conflicting row is skipped, and its slot in the returned id list is -1 instead
        // of a row id.
        return "INSERT OR IGNORE INTO `album` (`album_id`,`cover_id`,`album_created_at`,`album_updated_at`,`album_description`,`album_description_lower`,`album_type`,`photo_count`,`first_photo_created_at`,`last_photo_created_at`,`shared_hash`,`shared_edit`,`shared_link`,`is_exist`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final AlbumEntity value) {
        // Nullable String fields bind SQL NULL when absent. Calling bindString with null would
        // throw, so each one needs this branch.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCoverId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCoverId());
        }
        // Timestamps and counts are primitive getters and are always bound as integers, never
        // NULL.
        stmt.bindLong(3, value.getCreatedAt());
        stmt.bindLong(4, value.getUpdatedAt());
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getDescriptionLower() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescriptionLower());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        stmt.bindLong(8, value.getPhotoCount());
        stmt.bindLong(9, value.getFirstPhotoCreatedAt());
        stmt.bindLong(10, value.getLastPhotoCreatedAt());
        if (value.getSharedHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSharedHash());
        }
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. Readers
        // treat any non-zero value as true.
        final int _tmp = value.isSharedForEdit() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getSharedLink() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSharedLink());
        }
        // is_exist is written from the entity as well, so inserting an entity whose isExist() is
        // false starts the row already marked for the next sweep.
        final int _tmpIsExistFlag = value.isExist() ? 1 : 0;
        stmt.bindLong(14, _tmpIsExistFlag);
      }
    };
    this.__updateAdapterOfAlbumEntity = new androidx.room.EntityDeletionOrUpdateAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // The SET list repeats all fourteen insert columns in the same order, and one more
        // placeholder feeds the WHERE clause. With OR ABORT, a constraint violation stops this
        // statement and throws.
        return "UPDATE OR ABORT `album` SET `album_id` = ?,`cover_id` = ?,`album_created_at` = ?,`album_updated_at` = ?,`album_description` = ?,`album_description_lower` = ?,`album_type` = ?,`photo_count` = ?,`first_photo_created_at` = ?,`last_photo_created_at` = ?,`shared_hash` = ?,`shared_edit` = ?,`shared_link` = ?,`is_exist` = ? WHERE `album_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final AlbumEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCoverId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCoverId());
        }
        // The timestamp and count bindings follow the insert adapter position for position, so the
        // two column lists must stay aligned if a column is added.
        stmt.bindLong(3, value.getCreatedAt());
        stmt.bindLong(4, value.getUpdatedAt());
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getDescriptionLower() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescriptionLower());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        stmt.bindLong(8, value.getPhotoCount());
        stmt.bindLong(9, value.getFirstPhotoCreatedAt());
        stmt.bindLong(10, value.getLastPhotoCreatedAt());
        if (value.getSharedHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getSharedHash());
        }
        final int _tmp = value.isSharedForEdit() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getSharedLink() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSharedLink());
        }
        final int _tmpIsExistFlag = value.isExist() ? 1 : 0;
        stmt.bindLong(14, _tmpIsExistFlag);
        // Position 15 is the WHERE key, bound from the same getId() as position 1. The row is
        // found by its current id, so an entity whose id is absent from the table updates nothing.
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getId());
        }
      }
    };
    this.__preparedStmtOfMarkAllNotExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every album row is flagged absent. That includes rows that were
        // already absent.
        final String _query = "UPDATE album SET is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfMarkExist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // One placeholder bound to the album id. A NULL id matches nothing, because album_id =
        // NULL is never true in SQL.
        final String _query = "UPDATE album SET is_exist=1 WHERE album_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNotExistAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes only albums still flagged 0. Albums re-marked with is_exist=1 since the last
        // clearAlbumCache survive.
        final String _query = "DELETE FROM album WHERE is_exist = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlbumPhotos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // For each link, the subquery looks up its album and yields NOT is_exist: 1 when is_exist
        // is 0, 0 when it is 1. If the album row is missing, the subquery yields NULL, and a NULL
        // WHERE result keeps the link. Example: album A has is_exist 0 and two links. If this runs
        // first, both links go. If deleteAllAlbums deletes A first, the subquery finds no row and
        // both links remain.
        final String _query = "DELETE FROM photo_to_album\n        WHERE (SELECT (NOT album.is_exist) FROM album WHERE album.album_id = photo_to_album.album_id_r) \n    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePhotosInAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by the album_id_r column of the link table. Photo rows themselves are not
        // touched.
        final String _query = "DELETE FROM photo_to_album WHERE album_id_r = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlbumById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes at most the rows with exactly this album_id. Link rows in photo_to_album are not
        // touched here.
        final String _query = "DELETE FROM album WHERE album_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the album table. photo_to_album is not touched.
        final String _query = "DELETE FROM album";
        return _query;
      }
    };
  }

  @Override
  public List<Long> insertAlbums(final List<AlbumEntity> albumEntities) {
    // Room throws here when called on the main thread, unless the database was built to allow
    // main-thread queries.
    this.__db.assertNotMainThread();
    // Wrapping the batch in one transaction means a failure partway through rolls back every row
    // inserted before it.
    this.__db.beginTransaction();
    try {
      // Returns one id per input entity, in input order. Example: for three entities where only
      // the second's key already exists, the result is a row id, then -1, then a row id.
      List<Long> _result = this.__insertionAdapterOfAlbumEntity.insertAndReturnIdsList(albumEntities);
      // Without this mark, endTransaction in the finally block rolls back, so an exception skips
      // it and nothing is committed.
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on success and on failure, so the transaction is always closed and the connection is
      // not left inside an open transaction.
      this.__db.endTransaction();
    }
  }

  @Override
  public void updateAlbums(final List<AlbumEntity> albumEntities) {
    this.__db.assertNotMainThread();
    this.__db.beginTransaction();
    try {
      // Executes the UPDATE once per entity. If any one aborts, the exception skips the success
      // mark and the earlier updates in the batch are rolled back too.
      this.__updateAdapterOfAlbumEntity.handleMultiple(albumEntities);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  // Runs the base implementation inside a single transaction.
  @Override
  public void deleteAlbumWithPhotos(final String albumId) {
    // Whatever writes the base method makes commit together, or none of them commit if it throws.
    // This override adds no main-thread check of its own.
    this.__db.beginTransaction();
    try {
      super.deleteAlbumWithPhotos(albumId);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void clearAlbumCache() {
    this.__db.assertNotMainThread();
    // Acquired before the transaction begins and released only after it ends, so no other caller
    // shares this compiled statement while it runs.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfMarkAllNotExist.acquire();
    this.__db.beginTransaction();
    try {
      // Changes every row's is_exist to 0. After this, any album not re-marked with is_exist=1 is
      // removed by the next deleteAllAlbums.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Returns the statement so later calls can reuse the compiled SQL instead of preparing it
      // again.
      this.__preparedStmtOfMarkAllNotExist.release(_stmt);
    }
  }

  @Override
  public void deleteAllAlbums() {
    this.__db.assertNotMainThread();
    // Uses the is_exist = 0 statement, so only albums left unmarked since clearAlbumCache are
    // deleted. A table with every row set to 1 is left untouched.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteNotExistAlbums.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteNotExistAlbums.release(_stmt);
    }
  }

  @Override
  public void deleteAllAlbumPhotos() {
    this.__db.assertNotMainThread();
    // Run this before deleteAllAlbums. The link filter needs the album rows to still exist so it
    // can read their is_exist flag.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAlbumPhotos.acquire();
    this.__db.beginTransaction();
    try {
      // Returns nothing to the caller. The count of deleted links from executeUpdateDelete is
      // discarded.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAlbumPhotos.release(_stmt);
    }
  }

  @Override
  public void deleteAlbumById(final String albumId) {
    this.__db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAlbumById.acquire();
    // A null albumId binds NULL, which matches no row, so the call deletes nothing rather than
    // throwing.
    if (albumId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, albumId);
    }
    this.__db.beginTransaction();
    try {
      // Removes only the album row. Call deleteAlbumPhotos separately to remove its links.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeletePhotosInAlbum.release(_stmt);
    }
  }

  @Override
  public void deleteAlbumPhotos(final String albumId) {
    this.__db.assertNotMainThread();
    // The parameter is bound before the transaction opens. It stays on the statement until the
    // statement is released.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeletePhotosInAlbum.acquire();
    // As with deleteAlbumById, a null albumId binds NULL and no link row matches.
    if (albumId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, albumId);
    }
    this.__db.beginTransaction();
    try {
      // Deletes every link pointing at this album id. A missing album simply deletes zero rows.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAlbumById.release(_stmt);
    }
  }

  @Override
  public void resetAlbums() {
    this.__db.assertNotMainThread();
    // Unlike the is_exist-based sweep, this clears every album at once, including ones currently
    // marked present.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllAlbums.acquire();
    this.__db.beginTransaction();
    try {
      // Deleting zero rows from an empty table is not an error, so calling this twice in a row is
      // harmless.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAllAlbums.release(_stmt);
    }
  }

  @Override
  public AlbumEntity loadAlbum(final String albumId) {
    // Selects every column, and the values are later found by name. The table's column order
    // therefore does not need to match the constructor's argument order.
    final String _sql = "SELECT * FROM album WHERE album_id = ?";
    // Takes a query object with one bind slot from Room's pool. It must be released in the finally
    // block below so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null albumId binds NULL, which matches no row, so the method returns null.
    if (albumId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, albumId);
    }
    // The check comes after binding but before any database access, so a main-thread call throws
    // before the query runs.
    this.__db.assertNotMainThread();
    // Runs the query outside any explicit transaction, so it sees whatever was last committed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws IllegalArgumentException if the named column is absent from the result,
      // such as after a schema change.
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_id");
      final int _cursorIndexOfAlbumCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfAlbumUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfAlbumDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfAlbumDescriptionLower = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description_lower");
      final int _cursorIndexOfAlbumType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final AlbumEntity _result;
      // Only the first matching row is read. When no row matches, the method returns null instead
      // of throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpAlbumId;
        // getString returns null for a NULL column, so nullable String fields pass through as
        // null.
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        final String _tmpCoverId;
        _tmpCoverId = _cursor.getString(_cursorIndexOfCoverId);
        final long _tmpAlbumCreatedAt;
        _tmpAlbumCreatedAt = _cursor.getLong(_cursorIndexOfAlbumCreatedAt);
        final long _tmpAlbumUpdatedAt;
        _tmpAlbumUpdatedAt = _cursor.getLong(_cursorIndexOfAlbumUpdatedAt);
        final String _tmpAlbumDescription;
        _tmpAlbumDescription = _cursor.getString(_cursorIndexOfAlbumDescription);
        final String _tmpAlbumDescriptionLower;
        _tmpAlbumDescriptionLower = _cursor.getString(_cursorIndexOfAlbumDescriptionLower);
        final String _tmpAlbumType;
        _tmpAlbumType = _cursor.getString(_cursorIndexOfAlbumType);
        final int _tmpPhotoCount;
        _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
        final long _tmpFirstPhotoCreatedAt;
        _tmpFirstPhotoCreatedAt = _cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
        final long _tmpLastPhotoCreatedAt;
        _tmpLastPhotoCreatedAt = _cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
        final String _tmpSharedHash;
        _tmpSharedHash = _cursor.getString(_cursorIndexOfSharedHash);
        final boolean _tmpSharedEdit;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSharedEdit);
        // Converts the stored integer back to a boolean. 0 becomes false, and any other value, not
        // only 1, becomes true.
        _tmpSharedEdit = _tmp != 0;
        final String _tmpSharedLink;
        _tmpSharedLink = _cursor.getString(_cursorIndexOfSharedLink);
        final boolean _tmpIsExist;
        final int _tmpIsExistFlag;
        _tmpIsExistFlag = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmpIsExistFlag != 0;
        // The arguments follow the AlbumEntity constructor order. Adding a column means updating
        // both this call and the lookups above.
        _result = new AlbumEntity(_tmpAlbumId,_tmpCoverId,_tmpAlbumCreatedAt,_tmpAlbumUpdatedAt,_tmpAlbumDescription,_tmpAlbumDescriptionLower,_tmpAlbumType,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpSharedEdit,_tmpSharedLink,_tmpIsExist);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is returned to the pool. Both run even if
      // reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AlbumWithCover loadAlbumSnapshot(final String albumId) {
    // The LEFT JOINs keep the album row even without a cover. If cover_id is NULL or matches no
    // photo_master.backend_id, every photo column is NULL. photo_attr is reached only through the
    // photo's attr_id_p.
    final String _sql = "SELECT album.*, photo_master.*, photo_attr.*\n        FROM album\n            LEFT JOIN photo_master ON album.cover_id = photo_master.backend_id\n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n        WHERE album.album_id = ?\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // With a null albumId, the WHERE clause matches nothing and the method returns null.
    if (albumId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, albumId);
    }
    this.__db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
      final int _cursorIndexOfCoverId = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_id");
      final int _cursorIndexOfAlbumCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_created_at");
      final int _cursorIndexOfAlbumUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "album_updated_at");
      final int _cursorIndexOfAlbumDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description");
      final int _cursorIndexOfAlbumDescriptionLower = CursorUtil.getColumnIndexOrThrow(_cursor, "album_description_lower");
      final int _cursorIndexOfAlbumType = CursorUtil.getColumnIndexOrThrow(_cursor, "album_type");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count");
      final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "first_photo_created_at");
      final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_photo_created_at");
      final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_hash");
      final int _cursorIndexOfSharedEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_edit");
      final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_link");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      // The photo_master and photo_attr columns are resolved by name from the same wide row. This
      // works because album columns carry an album_ prefix, while the joined tables use names like
      // created_at and width.
      final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_autoid");
      final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_id_p");
      final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_orig_at");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "small_url");
      final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "middle_url");
      final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_created_at");
      final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "client_modified_at");
      final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_is_exist");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_status");
      final int _cursorIndexOfIsHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "is_header");
      final int _cursorIndexOfHeaderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "header_date");
      final int _cursorIndexOfHeaderIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "header_is_exist");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
      final int _cursorIndexOfAttrAutoid = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_autoid");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfIsBucketEnabledA = CursorUtil.getColumnIndexOrThrow(_cursor, "is_bucket_enabled_a");
      final AlbumWithCover _result;
      // Only the first joined row is used. If several photo_master rows share the cover's
      // backend_id, the join returns one row per match and the others are ignored.
      if (_cursor.moveToFirst()) {
        final AlbumEntity _tmpAlbum;
        // The album part is left null only when all fourteen album columns are NULL. In this query
        // the row comes from the album table itself, so that happens only if every stored value is
        // NULL.
        if (!(_cursor.isNull(_cursorIndexOfAlbumId) && _cursor.isNull(_cursorIndexOfCoverId) && _cursor.isNull(_cursorIndexOfAlbumCreatedAt) && _cursor.isNull(_cursorIndexOfAlbumUpdatedAt) && _cursor.isNull(_cursorIndexOfAlbumDescription) && _cursor.isNull(_cursorIndexOfAlbumDescriptionLower) && _cursor.isNull(_cursorIndexOfAlbumType) && _cursor.isNull(_cursorIndexOfPhotoCount) && _cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && _cursor.isNull(_cursorIndexOfSharedHash) && _cursor.isNull(_cursorIndexOfSharedEdit) && _cursor.isNull(_cursorIndexOfSharedLink) && _cursor.isNull(_cursorIndexOfIsExist))) {
          final String _tmpAlbumId;
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
          final String _tmpCoverId;
          _tmpCoverId = _cursor.getString(_cursorIndexOfCoverId);
          final long _tmpAlbumCreatedAt;
          _tmpAlbumCreatedAt = _cursor.getLong(_cursorIndexOfAlbumCreatedAt);
          final long _tmpAlbumUpdatedAt;
          _tmpAlbumUpdatedAt = _cursor.getLong(_cursorIndexOfAlbumUpdatedAt);
          final String _tmpAlbumDescription;
          _tmpAlbumDescription = _cursor.getString(_cursorIndexOfAlbumDescription);
          final String _tmpAlbumDescriptionLower;
          _tmpAlbumDescriptionLower = _cursor.getString(_cursorIndexOfAlbumDescriptionLower);
          final String _tmpAlbumType;
          _tmpAlbumType = _cursor.getString(_cursorIndexOfAlbumType);
          final int _tmpPhotoCount;
          _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
          final long _tmpFirstPhotoCreatedAt;
          _tmpFirstPhotoCreatedAt = _cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
          final long _tmpLastPhotoCreatedAt;
          _tmpLastPhotoCreatedAt = _cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
          final String _tmpSharedHash;
          _tmpSharedHash = _cursor.getString(_cursorIndexOfSharedHash);
          final boolean _tmpSharedEdit;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfSharedEdit);
          _tmpSharedEdit = _tmp != 0;
          final String _tmpSharedLink;
          _tmpSharedLink = _cursor.getString(_cursorIndexOfSharedLink);
          final boolean _tmpIsExist;
          final int _tmpIsExistFlag;
          _tmpIsExistFlag = _cursor.getInt(_cursorIndexOfIsExist);
          _tmpIsExist = _tmpIsExistFlag != 0;
          _tmpAlbum = new AlbumEntity(_tmpAlbumId,_tmpCoverId,_tmpAlbumCreatedAt,_tmpAlbumUpdatedAt,_tmpAlbumDescription,_tmpAlbumDescriptionLower,_tmpAlbumType,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpSharedEdit,_tmpSharedLink,_tmpIsExist);
        } else  {
          _tmpAlbum = null;
        }
        final PhotoMasterEntity _tmpCover;
        // With the LEFT JOIN, a cover that is absent yields NULL in all nineteen photo_master
        // columns, so the cover becomes null. One non-null column is enough to build the entity.
        if (!(_cursor.isNull(_cursorIndexOfPhotoAutoid) && _cursor.isNull(_cursorIndexOfAttrIdP) && _cursor.isNull(_cursorIndexOfBackendId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfCreatedOrigAt) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfPreviewUrl) && _cursor.isNull(_cursorIndexOfSmallUrl) && _cursor.isNull(_cursorIndexOfMiddleUrl) && _cursor.isNull(_cursorIndexOfClientCreatedAt) && _cursor.isNull(_cursorIndexOfClientModifiedAt) && _cursor.isNull(_cursorIndexOfBackendIsExist) && _cursor.isNull(_cursorIndexOfUploadStatus) && _cursor.isNull(_cursorIndexOfIsHeader) && _cursor.isNull(_cursorIndexOfHeaderDate) && _cursor.isNull(_cursorIndexOfHeaderIsExist) && _cursor.isNull(_cursorIndexOfIsDeleted))) {
          final long _tmpPhotoAutoid;
          _tmpPhotoAutoid = _cursor.getLong(_cursorIndexOfPhotoAutoid);
          final long _tmpAttrIdP;
          _tmpAttrIdP = _cursor.getLong(_cursorIndexOfAttrIdP);
          final String _tmpBackendId;
          _tmpBackendId = _cursor.getString(_cursorIndexOfBackendId);
          final Long _tmpUserId;
          // These fields are Long objects rather than primitives, so a NULL column is kept as null
          // instead of being read as a number.
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
          }
          final Long _tmpCreatedAt;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          final Long _tmpUpdatedAt;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          // created_orig_at is primitive, so no NULL branch is taken. A stored NULL comes through
          // as whatever getLong returns for it.
          final long _tmpCreatedOrigAt;
          _tmpCreatedOrigAt = _cursor.getLong(_cursorIndexOfCreatedOrigAt);
          final String _tmpDescription;
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          final String _tmpPreviewUrl;
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
          final String _tmpSmallUrl;
          _tmpSmallUrl = _cursor.getString(_cursorIndexOfSmallUrl);
          final String _tmpMiddleUrl;
          _tmpMiddleUrl = _cursor.getString(_cursorIndexOfMiddleUrl);
          final Long _tmpClientCreatedAt;
          if (_cursor.isNull(_cursorIndexOfClientCreatedAt)) {
            _tmpClientCreatedAt = null;
          } else {
            _tmpClientCreatedAt = _cursor.getLong(_cursorIndexOfClientCreatedAt);
          }
          final Long _tmpClientModifiedAt;
          if (_cursor.isNull(_cursorIndexOfClientModifiedAt)) {
            _tmpClientModifiedAt = null;
          } else {
            _tmpClientModifiedAt = _cursor.getLong(_cursorIndexOfClientModifiedAt);
          }
          final boolean _tmpBackendIsExist;
          final int _tmpBackendIsExistFlag;
          _tmpBackendIsExistFlag = _cursor.getInt(_cursorIndexOfBackendIsExist);
          _tmpBackendIsExist = _tmpBackendIsExistFlag != 0;
          final String _tmpUploadStatus;
          _tmpUploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
          final boolean _tmpIsHeader;
          final int _tmpIsHeaderFlag;
          _tmpIsHeaderFlag = _cursor.getInt(_cursorIndexOfIsHeader);
          _tmpIsHeader = _tmpIsHeaderFlag != 0;
          final String _tmpHeaderDate;
          _tmpHeaderDate = _cursor.getString(_cursorIndexOfHeaderDate);
          final boolean _tmpHeaderIsExist;
          final int _tmpHeaderIsExistFlag;
          _tmpHeaderIsExistFlag = _cursor.getInt(_cursorIndexOfHeaderIsExist);
          _tmpHeaderIsExist = _tmpHeaderIsExistFlag != 0;
          final boolean _tmpIsDeleted;
          final int _tmpIsDeletedFlag;
          _tmpIsDeletedFlag = _cursor.getInt(_cursorIndexOfIsDeleted);
          _tmpIsDeleted = _tmpIsDeletedFlag != 0;
          _tmpCover = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpUploadStatus,_tmpIsHeader,_tmpHeaderDate,_tmpHeaderIsExist,_tmpIsDeleted);
        } else  {
          _tmpCover = null;
        }
        final PhotoAttrEntity _tmpAttr;
        // The attribute row is null whenever the cover is null, because attr_id_p is then NULL and
        // the join matches nothing. A cover whose attr_id_p matches no attr_autoid gives a
        // non-null cover with a null attribute row.
        if (!(_cursor.isNull(_cursorIndexOfAttrAutoid) && _cursor.isNull(_cursorIndexOfFileId) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfMediaType) && _cursor.isNull(_cursorIndexOfMimeType) && _cursor.isNull(_cursorIndexOfWidth) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfSize) && _cursor.isNull(_cursorIndexOfChecksum) && _cursor.isNull(_cursorIndexOfIsBucketEnabledA))) {
          final long _tmpAttrAutoid;
          _tmpAttrAutoid = _cursor.getLong(_cursorIndexOfAttrAutoid);
          final long _tmpFileId;
          _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
          final String _tmpFilePath;
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
          final String _tmpMediaType;
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
          final String _tmpMimeType;
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          final int _tmpWidth;
          _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
          final int _tmpHeight;
          _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
          final double _tmpLongitude;
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
          final double _tmpLatitude;
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpChecksum;
          _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
          final boolean _tmpIsBucketEnabled;
          final int _tmpIsBucketEnabledFlag;
          _tmpIsBucketEnabledFlag = _cursor.getInt(_cursorIndexOfIsBucketEnabledA);
          _tmpIsBucketEnabled = _tmpIsBucketEnabledFlag != 0;
          _tmpAttr = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
        } else  {
          _tmpAttr = null;
        }
        // All three parts may be independently null. Callers must check cover and attribute before
        // use.
        _result = new AlbumWithCover(_tmpAlbum,_tmpCover,_tmpAttr);
      } else {
        // Returned only when no album row has this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DataSource.Factory<Integer, AlbumWithCover> loadAllAlbums() {
    // Excludes albums whose album_type is hidden_shared and lists the most recently updated first.
    // Albums with no cover still appear, with NULL photo columns.
    final String _sql = "SELECT album.*, photo_master.*, photo_attr.*\n        FROM album\n            LEFT JOIN photo_master ON album.cover_id = photo_master.backend_id \n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n        WHERE album.album_type != \"hidden_shared\"\n        ORDER BY album.album_updated_at DESC\n    ";
    // Zero bind arguments. This one query object is shared by every data source the factory
    // creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each call to create builds a fresh source. Paging asks for a new one after the previous
    // source is invalidated.
    return new DataSource.Factory<Integer, AlbumWithCover>() {
      public LimitOffsetDataSource<AlbumWithCover> createSource() {
        final String _tableName = "album";
        final String _tableNamePhotoMaster = "photo_master";
        final String _tableNamePhotoAttr = "photo_attr";
        // The three table names are the ones watched for changes. A write to album, photo_master
        // or photo_attr invalidates the source, so the list reloads. Pages are read with LIMIT and
        // OFFSET over the query.
        return new LimitOffsetDataSource<AlbumWithCover>(__db, _statement, false, _tableName, _tableNamePhotoMaster, _tableNamePhotoAttr) {
          @Override
          protected List<AlbumWithCover> convertRows(final Cursor cursor) {
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
            final int _cursorIndexOfCoverId = CursorUtil.getColumnIndexOrThrow(cursor, "cover_id");
            final int _cursorIndexOfAlbumCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
            final int _cursorIndexOfAlbumUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
            final int _cursorIndexOfAlbumDescription = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
            final int _cursorIndexOfAlbumDescriptionLower = CursorUtil.getColumnIndexOrThrow(cursor, "album_description_lower");
            final int _cursorIndexOfAlbumType = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
            final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
            final int _cursorIndexOfFirstPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
            final int _cursorIndexOfLastPhotoCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
            final int _cursorIndexOfSharedHash = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
            final int _cursorIndexOfSharedEdit = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
            final int _cursorIndexOfSharedLink = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
            final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
            final int _cursorIndexOfPhotoAutoid = CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
            final int _cursorIndexOfAttrIdP = CursorUtil.getColumnIndexOrThrow(cursor, "attr_id_p");
            final int _cursorIndexOfBackendId = CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            final int _cursorIndexOfCreatedOrigAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
            final int _cursorIndexOfSmallUrl = CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
            final int _cursorIndexOfMiddleUrl = CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
            final int _cursorIndexOfClientCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "client_created_at");
            final int _cursorIndexOfClientModifiedAt = CursorUtil.getColumnIndexOrThrow(cursor, "client_modified_at");
            final int _cursorIndexOfBackendIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "backend_is_exist");
            final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
            final int _cursorIndexOfIsHeader = CursorUtil.getColumnIndexOrThrow(cursor, "is_header");
            final int _cursorIndexOfHeaderDate = CursorUtil.getColumnIndexOrThrow(cursor, "header_date");
            final int _cursorIndexOfHeaderIsExist = CursorUtil.getColumnIndexOrThrow(cursor, "header_is_exist");
            final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted");
            final int _cursorIndexOfAttrAutoid = CursorUtil.getColumnIndexOrThrow(cursor, "attr_autoid");
            final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(cursor, "file_id");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mime_type");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(cursor, "height");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
            final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(cursor, "checksum");
            final int _cursorIndexOfIsBucketEnabledA = CursorUtil.getColumnIndexOrThrow(cursor, "is_bucket_enabled_a");
            // Pre-sized to the page's row count, since each cursor row yields exactly one list
            // item.
            final List<AlbumWithCover> _result = new ArrayList<AlbumWithCover>(cursor.getCount());
            // moveToNext starts before the first row, so every row of the page is visited in query
            // order, newest update first.
            while(cursor.moveToNext()) {
              final AlbumWithCover _item;
              final AlbumEntity _tmpAlbum;
              // Same all-NULL rule as the single snapshot. The album part is built unless every
              // album column on this row is NULL.
              if (!(cursor.isNull(_cursorIndexOfAlbumId) && cursor.isNull(_cursorIndexOfCoverId) && cursor.isNull(_cursorIndexOfAlbumCreatedAt) && cursor.isNull(_cursorIndexOfAlbumUpdatedAt) && cursor.isNull(_cursorIndexOfAlbumDescription) && cursor.isNull(_cursorIndexOfAlbumDescriptionLower) && cursor.isNull(_cursorIndexOfAlbumType) && cursor.isNull(_cursorIndexOfPhotoCount) && cursor.isNull(_cursorIndexOfFirstPhotoCreatedAt) && cursor.isNull(_cursorIndexOfLastPhotoCreatedAt) && cursor.isNull(_cursorIndexOfSharedHash) && cursor.isNull(_cursorIndexOfSharedEdit) && cursor.isNull(_cursorIndexOfSharedLink) && cursor.isNull(_cursorIndexOfIsExist))) {
                final String _tmpAlbumId;
                _tmpAlbumId = cursor.getString(_cursorIndexOfAlbumId);
                final String _tmpCoverId;
                _tmpCoverId = cursor.getString(_cursorIndexOfCoverId);
                final long _tmpAlbumCreatedAt;
                _tmpAlbumCreatedAt = cursor.getLong(_cursorIndexOfAlbumCreatedAt);
                final long _tmpAlbumUpdatedAt;
                _tmpAlbumUpdatedAt = cursor.getLong(_cursorIndexOfAlbumUpdatedAt);
                final String _tmpAlbumDescription;
                _tmpAlbumDescription = cursor.getString(_cursorIndexOfAlbumDescription);
                final String _tmpAlbumDescriptionLower;
                _tmpAlbumDescriptionLower = cursor.getString(_cursorIndexOfAlbumDescriptionLower);
                final String _tmpAlbumType;
                _tmpAlbumType = cursor.getString(_cursorIndexOfAlbumType);
                final int _tmpPhotoCount;
                _tmpPhotoCount = cursor.getInt(_cursorIndexOfPhotoCount);
                final long _tmpFirstPhotoCreatedAt;
                _tmpFirstPhotoCreatedAt = cursor.getLong(_cursorIndexOfFirstPhotoCreatedAt);
                final long _tmpLastPhotoCreatedAt;
                _tmpLastPhotoCreatedAt = cursor.getLong(_cursorIndexOfLastPhotoCreatedAt);
                final String _tmpSharedHash;
                _tmpSharedHash = cursor.getString(_cursorIndexOfSharedHash);
                final boolean _tmpSharedEdit;
                final int _tmp;
                _tmp = cursor.getInt(_cursorIndexOfSharedEdit);
                _tmpSharedEdit = _tmp != 0;
                final String _tmpSharedLink;
                _tmpSharedLink = cursor.getString(_cursorIndexOfSharedLink);
                final boolean _tmpIsExist;
                final int _tmpIsExistFlag;
                _tmpIsExistFlag = cursor.getInt(_cursorIndexOfIsExist);
                _tmpIsExist = _tmpIsExistFlag != 0;
                _tmpAlbum = new AlbumEntity(_tmpAlbumId,_tmpCoverId,_tmpAlbumCreatedAt,_tmpAlbumUpdatedAt,_tmpAlbumDescription,_tmpAlbumDescriptionLower,_tmpAlbumType,_tmpPhotoCount,_tmpFirstPhotoCreatedAt,_tmpLastPhotoCreatedAt,_tmpSharedHash,_tmpSharedEdit,_tmpSharedLink,_tmpIsExist);
              } else  {
                _tmpAlbum = null;
              }
              final PhotoMasterEntity _tmpCover;
              // A row for an album without a matching cover photo has all photo_master columns
              // NULL, so the cover is null for that item.
              if (!(cursor.isNull(_cursorIndexOfPhotoAutoid) && cursor.isNull(_cursorIndexOfAttrIdP) && cursor.isNull(_cursorIndexOfBackendId) && cursor.isNull(_cursorIndexOfUserId) && cursor.isNull(_cursorIndexOfCreatedAt) && cursor.isNull(_cursorIndexOfUpdatedAt) && cursor.isNull(_cursorIndexOfCreatedOrigAt) && cursor.isNull(_cursorIndexOfDescription) && cursor.isNull(_cursorIndexOfPreviewUrl) && cursor.isNull(_cursorIndexOfSmallUrl) && cursor.isNull(_cursorIndexOfMiddleUrl) && cursor.isNull(_cursorIndexOfClientCreatedAt) && cursor.isNull(_cursorIndexOfClientModifiedAt) && cursor.isNull(_cursorIndexOfBackendIsExist) && cursor.isNull(_cursorIndexOfUploadStatus) && cursor.isNull(_cursorIndexOfIsHeader) && cursor.isNull(_cursorIndexOfHeaderDate) && cursor.isNull(_cursorIndexOfHeaderIsExist) && cursor.isNull(_cursorIndexOfIsDeleted))) {
                final long _tmpPhotoAutoid;
                _tmpPhotoAutoid = cursor.getLong(_cursorIndexOfPhotoAutoid);
                final long _tmpAttrIdP;
                _tmpAttrIdP = cursor.getLong(_cursorIndexOfAttrIdP);
                final String _tmpBackendId;
                _tmpBackendId = cursor.getString(_cursorIndexOfBackendId);
                final Long _tmpUserId;
                if (cursor.isNull(_cursorIndexOfUserId)) {
                  _tmpUserId = null;
                } else {
                  _tmpUserId = cursor.getLong(_cursorIndexOfUserId);
                }
                final Long _tmpCreatedAt;
                if (cursor.isNull(_cursorIndexOfCreatedAt)) {
                  _tmpCreatedAt = null;
                } else {
                  _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
                }
                final Long _tmpUpdatedAt;
                if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
                  _tmpUpdatedAt = null;
                } else {
                  _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
                }
                final long _tmpCreatedOrigAt;
                _tmpCreatedOrigAt = cursor.getLong(_cursorIndexOfCreatedOrigAt);
                final String _tmpDescription;
                _tmpDescription = cursor.getString(_cursorIndexOfDescription);
                final String _tmpPreviewUrl;
                _tmpPreviewUrl = cursor.getString(_cursorIndexOfPreviewUrl);
                final String _tmpSmallUrl;
                _tmpSmallUrl = cursor.getString(_cursorIndexOfSmallUrl);
                final String _tmpMiddleUrl;
                _tmpMiddleUrl = cursor.getString(_cursorIndexOfMiddleUrl);
                final Long _tmpClientCreatedAt;
                if (cursor.isNull(_cursorIndexOfClientCreatedAt)) {
                  _tmpClientCreatedAt = null;
                } else {
                  _tmpClientCreatedAt = cursor.getLong(_cursorIndexOfClientCreatedAt);
                }
                final Long _tmpClientModifiedAt;
                if (cursor.isNull(_cursorIndexOfClientModifiedAt)) {
                  _tmpClientModifiedAt = null;
                } else {
                  _tmpClientModifiedAt = cursor.getLong(_cursorIndexOfClientModifiedAt);
                }
                final boolean _tmpBackendIsExist;
                final int _tmpBackendIsExistFlag;
                _tmpBackendIsExistFlag = cursor.getInt(_cursorIndexOfBackendIsExist);
                _tmpBackendIsExist = _tmpBackendIsExistFlag != 0;
                final String _tmpUploadStatus;
                _tmpUploadStatus = cursor.getString(_cursorIndexOfUploadStatus);
                final boolean _tmpIsHeader;
                final int _tmpIsHeaderFlag;
                _tmpIsHeaderFlag = cursor.getInt(_cursorIndexOfIsHeader);
                _tmpIsHeader = _tmpIsHeaderFlag != 0;
                final String _tmpHeaderDate;
                _tmpHeaderDate = cursor.getString(_cursorIndexOfHeaderDate);
                final boolean _tmpHeaderIsExist;
                final int _tmpHeaderIsExistFlag;
                _tmpHeaderIsExistFlag = cursor.getInt(_cursorIndexOfHeaderIsExist);
                _tmpHeaderIsExist = _tmpHeaderIsExistFlag != 0;
                final boolean _tmpIsDeleted;
                final int _tmpIsDeletedFlag;
                _tmpIsDeletedFlag = cursor.getInt(_cursorIndexOfIsDeleted);
                _tmpIsDeleted = _tmpIsDeletedFlag != 0;
                _tmpCover = new PhotoMasterEntity(_tmpPhotoAutoid,_tmpAttrIdP,_tmpBackendId,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpCreatedOrigAt,_tmpDescription,_tmpPreviewUrl,_tmpSmallUrl,_tmpMiddleUrl,_tmpClientCreatedAt,_tmpClientModifiedAt,_tmpBackendIsExist,_tmpUploadStatus,_tmpIsHeader,_tmpHeaderDate,_tmpHeaderIsExist,_tmpIsDeleted);
              } else  {
                _tmpCover = null;
              }
              final PhotoAttrEntity _tmpAttr;
              // The attribute row needs its own check. It is null when the cover is null, but it
              // can also be null beside a present cover.
              if (!(cursor.isNull(_cursorIndexOfAttrAutoid) && cursor.isNull(_cursorIndexOfFileId) && cursor.isNull(_cursorIndexOfFilePath) && cursor.isNull(_cursorIndexOfMediaType) && cursor.isNull(_cursorIndexOfMimeType) && cursor.isNull(_cursorIndexOfWidth) && cursor.isNull(_cursorIndexOfHeight) && cursor.isNull(_cursorIndexOfLongitude) && cursor.isNull(_cursorIndexOfLatitude) && cursor.isNull(_cursorIndexOfSize) && cursor.isNull(_cursorIndexOfChecksum) && cursor.isNull(_cursorIndexOfIsBucketEnabledA))) {
                final long _tmpAttrAutoid;
                _tmpAttrAutoid = cursor.getLong(_cursorIndexOfAttrAutoid);
                final long _tmpFileId;
                _tmpFileId = cursor.getLong(_cursorIndexOfFileId);
                final String _tmpFilePath;
                _tmpFilePath = cursor.getString(_cursorIndexOfFilePath);
                final String _tmpMediaType;
                _tmpMediaType = cursor.getString(_cursorIndexOfMediaType);
                final String _tmpMimeType;
                _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
                final int _tmpWidth;
                _tmpWidth = cursor.getInt(_cursorIndexOfWidth);
                final int _tmpHeight;
                _tmpHeight = cursor.getInt(_cursorIndexOfHeight);
                final double _tmpLongitude;
                _tmpLongitude = cursor.getDouble(_cursorIndexOfLongitude);
                final double _tmpLatitude;
                _tmpLatitude = cursor.getDouble(_cursorIndexOfLatitude);
                final long _tmpSize;
                _tmpSize = cursor.getLong(_cursorIndexOfSize);
                final String _tmpChecksum;
                _tmpChecksum = cursor.getString(_cursorIndexOfChecksum);
                final boolean _tmpIsBucketEnabled;
                final int _tmpIsBucketEnabledFlag;
                _tmpIsBucketEnabledFlag = cursor.getInt(_cursorIndexOfIsBucketEnabledA);
                _tmpIsBucketEnabled = _tmpIsBucketEnabledFlag != 0;
                _tmpAttr = new PhotoAttrEntity(_tmpAttrAutoid,_tmpFileId,_tmpFilePath,_tmpMediaType,_tmpMimeType,_tmpWidth,_tmpHeight,_tmpLongitude,_tmpLatitude,_tmpSize,_tmpChecksum,_tmpIsBucketEnabled);
              } else  {
                _tmpAttr = null;
              }
              // One item per row, appended in cursor order, so the list keeps the query's
              // descending update order within the page.
              _item = new AlbumWithCover(_tmpAlbum,_tmpCover,_tmpAttr);
              _result.add(_item);
            }
            return _result;
          }
        };
      }

      // Bridge to createSource().
      @Override
      public DataSource<Integer, AlbumWithCover> create() {
        // The paging library calls create. Returning createSource gives it a LimitOffsetDataSource
        // bound to the shared query above.
        return createSource();
      }
    };
  }
}
