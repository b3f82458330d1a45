/*
 * Reads and writes the bucket table through Room and pushes a bucket's enable flag into local_file
 * and photo_attr. Enabling or disabling a bucket takes three separate writes: setItemFlag sets
 * bucket.is_enabled, setItemSelected copies the flag onto that bucket's local_file rows, and
 * clearItems recomputes every photo_attr flag from local_file. Bucket existence is kept by mark
 * and sweep. deleteAllItems marks every bucket missing, deleteItemsByIds marks the listed ones
 * present, and clearSelectedItems deletes those still marked. Each write method runs in its own
 * transaction and refuses the main thread.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.BucketEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each method's effect is set by the SQL it runs, and several of them write to local_file or
 * photo_attr rather than to bucket.
 */
public final class BucketDaoImpl extends ItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BucketEntity> __insertionAdapter__BucketEntity;

  /**
   * These statements are compiled once per DAO and reused. acquire hands out the compiled
   * statement, and release must follow so that the next call can use it.
   */
  private final SharedSQLiteStatement setBucketEnabledStatement;

  private final SharedSQLiteStatement setLocalFileEnabledStatement;

  private final SharedSQLiteStatement refreshPhotoAttrEnabledStatement;

  private final SharedSQLiteStatement setAllBucketsEnabledStatement;

  private final SharedSQLiteStatement setAllLocalFilesEnabledStatement;

  private final SharedSQLiteStatement setAllPhotoAttrsEnabledStatement;

  private final SharedSQLiteStatement markAllBucketsNotExistStatement;

  private final SharedSQLiteStatement deleteNotExistingBucketsStatement;

  private final SharedSQLiteStatement deleteAllBucketsStatement;

  public BucketDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapter__BucketEntity = new EntityInsertionAdapter<BucketEntity>(__db) {
      public String createQuery() {
        // OR IGNORE skips a row that would break a constraint, such as a duplicate key, so a
        // stored bucket keeps its existing path, name and flags.
        return "INSERT OR IGNORE INTO `bucket` (`bucket_id`,`path`,`name`,`is_enabled`,`is_exist`) VALUES (?,?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, BucketEntity value) {
        if (value.getBucketId() == null) {
          stmt.bindNull(1);
        }
        else {
          stmt.bindString(1, value.getBucketId());
        }
        if (value.getPath() == null) {
          stmt.bindNull(2);
        }
        else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        }
        else {
          stmt.bindString(3, value.getName());
        }
        // SQLite has no boolean type, so the flags are stored as 1 or 0, and the readers below
        // turn any nonzero value back into true.
        final int _tmp;
        _tmp = (value.isEnabled() ? 1 : 0);
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = (value.isExist() ? 1 : 0);
        stmt.bindLong(5, _tmp_1);
      }
    };
    this.setBucketEnabledStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // A null id matches no row, because bucket_id = NULL is never true in SQL.
        String _query = "UPDATE bucket\n"+"        SET is_enabled = ?\n"+"        WHERE bucket_id = ?\n"+"    ";
        return _query;
      }
    };
    this.setLocalFileEnabledStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "UPDATE local_file\n"+"        SET is_bucket_enabled_f = ?\n"+"        WHERE bucket_id_f = ?\n"+"    ";
        return _query;
      }
    };
    this.refreshPhotoAttrEnabledStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // EXISTS yields 1 or 0. A photo_attr row becomes enabled when at least one local_file row
        // pointing at it through attr_id_f is enabled. For example, an attr with files flagged 0
        // and 1 gets 1, and an attr with no files gets 0.
        String _query = "UPDATE photo_attr\n"+"        SET is_bucket_enabled_a = EXISTS (\n"+"            SELECT file_autoid FROM local_file\n"+"                WHERE\n"+"                    local_file.attr_id_f = photo_attr.attr_autoid\n"+"                AND\n"+"                    local_file.is_bucket_enabled_f != 0\n"+"            )\n"+"    ";
        return _query;
      }
    };
    this.setAllBucketsEnabledStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "UPDATE bucket\n"+"        SET is_enabled = ?\n"+"    ";
        return _query;
      }
    };
    this.setAllLocalFilesEnabledStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "UPDATE local_file\n"+"        SET is_bucket_enabled_f = ?\n"+"    ";
        return _query;
      }
    };
    this.setAllPhotoAttrsEnabledStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "UPDATE photo_attr\n"+"        SET is_bucket_enabled_a = ?\n"+"    ";
        return _query;
      }
    };
    this.markAllBucketsNotExistStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "UPDATE bucket SET is_exist = 0";
        return _query;
      }
    };
    this.deleteNotExistingBucketsStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "DELETE FROM bucket WHERE is_exist = 0";
        return _query;
      }
    };
    this.deleteAllBucketsStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "DELETE FROM bucket";
        return _query;
      }
    };
  }

  @Override
  public void insertItems(final List<BucketEntity> items) {
    // Room throws here when this is called on the main thread. The whole list goes in one
    // transaction, so an exception midway rolls back the rows already written.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __insertionAdapter__BucketEntity.insert((Iterable<BucketEntity>) items);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction rolls back when setTransactionSuccessful was not reached.
      __db.endTransaction();
    }
  }

  @Override
  public void setItemFlag(final String id, final boolean enabled) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = setBucketEnabledStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = (enabled ? 1 : 0);
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    }
    else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release sits in finally, so an exception does not leave the shared statement acquired.
      setBucketEnabledStatement.release(_stmt);
    }
  }

  /**
   * Copies the enable flag onto every local_file row whose bucket_id_f equals id; the bucket row
   * itself is not touched. photo_attr keeps its old flags until clearItems runs.
   */
  @Override
  public void setItemSelected(final String id, final boolean selected) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = setLocalFileEnabledStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = (selected ? 1 : 0);
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    }
    else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      setLocalFileEnabledStatement.release(_stmt);
    }
  }

  /**
   * Takes no bucket and deletes nothing. It re-derives is_bucket_enabled_a for every photo_attr
   * row from local_file, so it must run after setItemSelected for a change to reach photo_attr.
   */
  @Override
  public void clearItems() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = refreshPhotoAttrEnabledStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      refreshPhotoAttrEnabledStatement.release(_stmt);
    }
  }

  /**
   * Deletes nothing. It sets is_exist to 0 on every bucket, which is the mark step before
   * deleteItemsByIds and clearSelectedItems.
   */
  @Override
  public void deleteAllItems() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = markAllBucketsNotExistStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      markAllBucketsNotExistStatement.release(_stmt);
    }
  }

  /**
   * Deletes every bucket still marked is_exist = 0. For example, buckets A, B and C are marked by
   * deleteAllItems, deleteItemsByIds([A, C]) sets A and C back to 1, and this call removes only B.
   */
  @Override
  public void clearSelectedItems() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteNotExistingBucketsStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteNotExistingBucketsStatement.release(_stmt);
    }
  }

  /**
   * Deletes every bucket row unconditionally and leaves local_file and photo_attr untouched.
   */
  @Override
  public void resetItems() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteAllBucketsStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteAllBucketsStatement.release(_stmt);
    }
  }

  /**
   * Returns the bucket whose bucket_id equals id, or null when none matches or id is null. Only
   * the first row is read.
   */
  @Override
  public BucketEntity getItem(final String id) {
    final String _sql = "SELECT * FROM bucket WHERE bucket_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    }
    else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so a result missing one of these columns throws
      // instead of reading the wrong field.
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
      final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
      final BucketEntity _result;
      if(_cursor.moveToFirst()) {
        final String _tmpBucketId;
        _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        final boolean _tmpIsExist;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
        _tmpIsExist = _tmp_1 != 0;
        _result = new BucketEntity(_tmpBucketId,_tmpPath,_tmpName,_tmpIsEnabled,_tmpIsExist);
      }
      else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Emits the full bucket list each time Room reports a change to the bucket table, re-running the
   * same query. An empty table gives an empty list, not null.
   */
  @Override
  public Observable<List<BucketEntity>> observeItems() {
    final String _sql = "SELECT * FROM bucket";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createObservable(__db,false,new String[]{"bucket"},new Callable<List<BucketEntity>>() {
      @Override
      public List<BucketEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsExist = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exist");
          final List<BucketEntity> _result = new ArrayList<BucketEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BucketEntity _item;
            final String _tmpBucketId;
            _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsExist;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExist);
            _tmpIsExist = _tmp_1 != 0;
            _item = new BucketEntity(_tmpBucketId,_tmpPath,_tmpName,_tmpIsEnabled,_tmpIsExist);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is acquired once and shared by every emission, so it is released only when this
      // Callable is finalized, not after each call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads is_enabled rather than mere presence, so it is true only when the bucket exists and its
   * flag is nonzero. For example, a stored bucket with is_enabled 0 gives false, the same as a
   * missing one.
   */
  @Override
  public boolean hasItem(final String id) {
    final String _sql = "SELECT is_enabled FROM bucket WHERE bucket_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    }
    else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      }
      else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes nothing. It sets is_exist to 1 for each listed bucket, which is the keep step of the
   * mark and sweep. A null entry binds NULL and matches no row.
   */
  @Override
  public void deleteItemsByIds(final List<String> ids) {
    __db.assertNotMainThread();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE bucket SET is_exist = 1 WHERE bucket_id IN (");
    final int _inputSize = ids.size();
    // The placeholder count follows the list size, so this statement is compiled anew on each call
    // rather than shared like the ones above. For example, three ids give IN (?,?,?), bound at
    // positions 1, 2 and 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      }
      else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
