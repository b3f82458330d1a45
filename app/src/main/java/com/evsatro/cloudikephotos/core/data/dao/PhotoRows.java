/*
 * Collects the SQL plumbing the DAO implementations share: column lists in table order, a binder
 * that switches on value type, runners for queries and updates, Readers that turn a cursor row
 * into an entity, and factories for insert, update and delete adapters. The *_COLUMNS strings, the
 * *Values arrays and the Readers must stay in step, because the adapters bind each Values array by
 * position against its column string. Reads go through query, list, first and number, where list
 * always releases its pooled RoomSQLiteQuery; execute wraps a single UPDATE or DELETE in its own
 * transaction.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Row work shared by TimelineDaoImpl and PhUploadDaoImpl: binding and reading the photo_master,
 * photo_attr, local_file and upload rows, and running parameterized SQL the way Room does.
 */
final class PhotoRows {
  /**
   * The column list of the timeline query, written bare rather than backticked; file_path,
   * media_type, width, height and size come from photo_attr through the join, and TIMELINE reads
   * all of them by name.
   */
  static final String TIMELINE_COLUMNS = "photo_autoid, backend_id, user_id, created_orig_at, updated_at, description, media_type, width, height, preview_url, small_url, middle_url, size, file_path, upload_status, is_header";

  /**
   * Column order here is the binding order: masterValues puts photo_autoid at ?1, attr_id_p at ?2
   * and so on, and updater and deleter treat the first name as the row key.
   */
  static final String MASTER_COLUMNS = "`photo_autoid`,`attr_id_p`,`backend_id`,`user_id`,`created_at`,`updated_at`,`created_orig_at`,`description`,`preview_url`,`small_url`,`middle_url`,`client_created_at`,`client_modified_at`,`backend_is_exist`,`upload_status`,`is_header`,`header_date`,`header_is_exist`,`is_deleted`";

  /**
   * Same positional contract as MASTER_COLUMNS, matched by attrValues, with attr_autoid as the
   * key.
   */
  static final String ATTR_COLUMNS = "`attr_autoid`,`file_id`,`file_path`,`media_type`,`mime_type`,`width`,`height`,`longitude`,`latitude`,`size`,`checksum`,`is_bucket_enabled_a`";

  /**
   * Same positional contract, matched by fileValues, with file_autoid as the key.
   */
  static final String FILE_COLUMNS = "`file_autoid`,`attr_id_f`,`local_id`,`path`,`bucket_id_f`,`taken_at`,`added_at`,`modified_at`,`is_bucket_enabled_f`,`is_exist`";

  /**
   * Same positional contract, matched by uploadValues, with upload_autoid as the key.
   */
  static final String UPLOAD_COLUMNS = "`upload_autoid`,`photo_id`,`operation_id`,`proxy_upload_id`,`is_forced`,`retry_count`,`next_retry_at`,`progress`";

  private PhotoRows() {
  }

  /** Binds each value by its type at positions from+1, from+2, ... */
  static void bind(SupportSQLiteProgram stmt, int from, Object... args) {
    // The from offset lets a second call continue after an earlier one; updater binds a row at
    // ?1..?n and then its key at ?n+1.
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      // SQLite parameters are 1-based, hence the +1: with from 0 the first argument goes to ?1.
      int index = from + i + 1;
      if (arg == null) {
        stmt.bindNull(index);
      } else if (arg instanceof String) {
        stmt.bindString(index, (String) arg);
      } else if (arg instanceof Boolean) {
        // SQLite has no boolean type, so flags are stored as 1 or 0, and flagOf reads them back as
        // != 0.
        stmt.bindLong(index, ((Boolean) arg) ? 1 : 0);
      } else if (arg instanceof Float || arg instanceof Double) {
        // Float and Double go through bindDouble; for example, a progress of 0.5f binds as 0.5.
        stmt.bindDouble(index, ((Number) arg).doubleValue());
      } else {
        // Every other value must be a Number such as Integer or Long; an Integer width of 1080
        // binds as 1080L, and a type that is not a Number fails the cast with ClassCastException.
        stmt.bindLong(index, ((Number) arg).longValue());
      }
    }
  }

  /** "?,?,?" for a list bound with IN. */
  static String placeholders(Collection<?> values) {
    // Gives one placeholder per element, separated by commas: three ids give "?,?,?" and an empty
    // collection gives an empty string. The caller must bind the same collection in the same
    // order.
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      builder.append(i == 0 ? "?" : ",?");
    }
    return builder.toString();
  }

  static RoomSQLiteQuery query(String sql, Object... args) {
    // Acquires a pooled query sized to the argument count and binds the arguments from ?1; the
    // caller owns the result and must release it, as list does.
    RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.length);
    bind(statement, 0, args);
    return statement;
  }

  /** Runs an UPDATE or DELETE in a transaction and answers the number of rows it changed. */
  static int execute(RoomDatabase db, String sql, Object... args) {
    // Throws when called on the main thread unless the database allows main-thread queries.
    db.assertNotMainThread();
    SupportSQLiteStatement stmt = db.compileStatement(sql);
    bind(stmt, 0, args);
    db.beginTransaction();
    try {
      int count = stmt.executeUpdateDelete();
      // Reached only if executeUpdateDelete returned, so a statement that throws leaves the
      // transaction unmarked, and endTransaction rolls it back.
      db.setTransactionSuccessful();
      return count;
    } finally {
      // Ending in finally keeps the transaction balanced on failure; when an outer transaction is
      // open, as in resetTimeline, this one nests inside it.
      db.endTransaction();
    }
  }

  /**
   * Maps the current cursor row to one value. list calls it once per row after moveToNext, so an
   * implementation must not move the cursor.
   */
  interface Reader<T> {
    T read(Cursor cursor);
  }

  /**
   * Runs a SELECT and collects every row through the reader, in cursor order.
   */
  static <T> List<T> list(RoomDatabase db, Reader<T> reader, String sql, Object... args) {
    RoomSQLiteQuery statement = query(sql, args);
    db.assertNotMainThread();
    // maybeCopy is false and no cancellation signal is passed, so rows are read straight from this
    // cursor.
    Cursor cursor = DBUtil.query(db, statement, false, null);
    try {
      List<T> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        result.add(reader.read(cursor));
      }
      return result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally frees both even when the
      // reader throws, for example on a missing column.
      cursor.close();
      statement.release();
    }
  }

  /**
   * Reads every matching row through list and returns the first one, or null when nothing matches;
   * which row comes first depends on the SQL's ORDER BY, if there is one.
   */
  static <T> T first(RoomDatabase db, Reader<T> reader, String sql, Object... args) {
    List<T> rows = list(db, reader, sql, args);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * Reads column 0 of the first row as a long and returns 0 when the query yields no row; COUNT(*)
   * always yields one row, so for counts the result is the count itself.
   */
  static long number(RoomDatabase db, String sql, Object... args) {
    Long value = first(db, new Reader<Long>() {
      @Override
      public Long read(Cursor cursor) {
        return cursor.getLong(0);
      }
    }, sql, args);
    return value == null ? 0L : value;
  }

  /**
   * Used for nullable entity fields: a NULL column becomes null instead of a number.
   */
  private static Long nullableLong(Cursor cursor, String column) {
    // getColumnIndexOrThrow throws when the column is absent, so every Reader needs its query to
    // select, by name, each column it reads.
    int index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  private static long longOf(Cursor cursor, String column) {
    return cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, column));
  }

  private static String stringOf(Cursor cursor, String column) {
    return cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, column));
  }

  /**
   * Flags are stored as integers, and any non-zero value reads as true, so 1 and 2 both give true.
   */
  private static boolean flagOf(Cursor cursor, String column) {
    return longOf(cursor, column) != 0;
  }

  /**
   * Reads every photo_master column by name, so it fits SELECT * or photo_master.* and ignores
   * extra joined columns such as checksum.
   */
  static final Reader<PhotoMasterEntity> MASTER = new Reader<PhotoMasterEntity>() {
    @Override
    public PhotoMasterEntity read(Cursor c) {
      return new PhotoMasterEntity(longOf(c, "photo_autoid"), longOf(c, "attr_id_p"), stringOf(c, "backend_id"), nullableLong(c, "user_id"), nullableLong(c, "created_at"), nullableLong(c, "updated_at"), longOf(c, "created_orig_at"), stringOf(c, "description"), stringOf(c, "preview_url"), stringOf(c, "small_url"), stringOf(c, "middle_url"), nullableLong(c, "client_created_at"), nullableLong(c, "client_modified_at"), flagOf(c, "backend_is_exist"), stringOf(c, "upload_status"), flagOf(c, "is_header"), stringOf(c, "header_date"), flagOf(c, "header_is_exist"), flagOf(c, "is_deleted"));
    }
  };

  /**
   * Reads photo_attr rows: width and height are narrowed to int, and longitude and latitude come
   * back as doubles.
   */
  static final Reader<PhotoAttrEntity> ATTR = new Reader<PhotoAttrEntity>() {
    @Override
    public PhotoAttrEntity read(Cursor c) {
      return new PhotoAttrEntity(longOf(c, "attr_autoid"), longOf(c, "file_id"), stringOf(c, "file_path"), stringOf(c, "media_type"), stringOf(c, "mime_type"), (int) longOf(c, "width"), (int) longOf(c, "height"), c.getDouble(CursorUtil.getColumnIndexOrThrow(c, "longitude")), c.getDouble(CursorUtil.getColumnIndexOrThrow(c, "latitude")), longOf(c, "size"), stringOf(c, "checksum"), flagOf(c, "is_bucket_enabled_a"));
    }
  };

  /**
   * Reads local_file rows, with bucket_id_f read as text.
   */
  static final Reader<LocalFileEntity> FILE = new Reader<LocalFileEntity>() {
    @Override
    public LocalFileEntity read(Cursor c) {
      return new LocalFileEntity(longOf(c, "file_autoid"), longOf(c, "attr_id_f"), longOf(c, "local_id"), stringOf(c, "path"), stringOf(c, "bucket_id_f"), longOf(c, "taken_at"), longOf(c, "added_at"), longOf(c, "modified_at"), flagOf(c, "is_bucket_enabled_f"), flagOf(c, "is_exist"));
    }
  };

  /**
   * Reads upload rows: retry_count is narrowed to int and progress is read as a float.
   */
  static final Reader<UploadEntity> UPLOAD = new Reader<UploadEntity>() {
    @Override
    public UploadEntity read(Cursor c) {
      return new UploadEntity(longOf(c, "upload_autoid"), longOf(c, "photo_id"), stringOf(c, "operation_id"), stringOf(c, "proxy_upload_id"), flagOf(c, "is_forced"), (int) longOf(c, "retry_count"), longOf(c, "next_retry_at"), c.getFloat(CursorUtil.getColumnIndexOrThrow(c, "progress")));
    }
  };

  /** Reads TIMELINE_COLUMNS; an attr-less row (a header) has no media type. */
  static final Reader<TimelineItem> TIMELINE = new Reader<TimelineItem>() {
    @Override
    public TimelineItem read(Cursor c) {
      return new TimelineItem(longOf(c, "photo_autoid"), stringOf(c, "backend_id"), nullableLong(c, "user_id"), longOf(c, "created_orig_at"), nullableLong(c, "updated_at"), stringOf(c, "description"), stringOf(c, "media_type"), (int) longOf(c, "width"), (int) longOf(c, "height"), stringOf(c, "preview_url"), stringOf(c, "small_url"), stringOf(c, "middle_url"), longOf(c, "size"), stringOf(c, "file_path"), stringOf(c, "upload_status"), flagOf(c, "is_header"));
    }
  };

  static Object[] masterValues(PhotoMasterEntity v) {
    // Builds the bind array in MASTER_COLUMNS order; an id of 0 becomes null, which is the swap
    // the inserter relies on. Elements 9 and 10 carry the thumbnail getters into small_url and
    // middle_url.
    return new Object[]{v.getAutoId() == 0 ? null : v.getAutoId(), v.getAttrId(), v.getBackendId(), v.getUserId(), v.getCreatedAt(), v.getUpdatedAt(), v.getCreatedOrigAt(), v.getDescription(), v.getPreviewUrl(), v.getThumbSmallUrl(), v.getThumbMiddleUrl(), v.getClientCreatedAt(), v.getClientModifiedAt(), v.isBackendIsExist(), v.getUploadStatus(), v.isHeader(), v.getHeaderDate(), v.isHeaderIsExist(), v.isDeleted()};
  }

  static Object[] attrValues(PhotoAttrEntity v) {
    // Same contract as masterValues, in ATTR_COLUMNS order.
    return new Object[]{v.getAutoId() == 0 ? null : v.getAutoId(), v.getFileId(), v.getFilePath(), v.getMediaType(), v.getMimeType(), v.getWidth(), v.getHeight(), v.getLongitude(), v.getLatitude(), v.getSize(), v.getChecksum(), v.isBucketEnabled()};
  }

  static Object[] fileValues(LocalFileEntity v) {
    // Same contract as masterValues, in FILE_COLUMNS order.
    return new Object[]{v.getAutoId() == 0 ? null : v.getAutoId(), v.getAttrId(), v.getLocalId(), v.getPath(), v.getBucketId(), v.getTakenAt(), v.getAddedAt(), v.getModifiedAt(), v.isBucketEnabled(), v.isExist()};
  }

  static Object[] uploadValues(UploadEntity v) {
    // Same contract as masterValues, in UPLOAD_COLUMNS order.
    return new Object[]{v.getAutoId() == 0 ? null : v.getAutoId(), v.getPhotoId(), v.getOperationId(), v.getProxyUploadId(), v.isForced(), v.getRetryCount(), v.getNextRetryAt(), v.getProgress()};
  }

  /**
   * Turns an entity into its bind array, which keeps the adapter factories below independent of
   * the entity type.
   */
  interface Values<T> {
    Object[] of(T value);
  }

  /** INSERT OR REPLACE of a whole row; an id of 0 lets SQLite pick one. */
  static <T> EntityInsertionAdapter<T> inserter(RoomDatabase db, final String table, final String columns, final Values<T> values) {
    return new EntityInsertionAdapter<T>(db) {
      @Override
      public String createQuery() {
        // The placeholder count comes from splitting the column string, so it equals the column
        // count: ATTR_COLUMNS has 12 names and gives 12 placeholders.
        return "INSERT OR REPLACE INTO `" + table + "` (" + columns + ") VALUES (" + placeholders(java.util.Arrays.asList(columns.split(","))) + ")";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, T value) {
        // Binds the Values array from ?1, so its length must equal the column count.
        PhotoRows.bind(stmt, 0, values.of(value));
      }
    };
  }

  /** UPDATE of a whole row by its id column (the first one). */
  static <T> EntityDeletionOrUpdateAdapter<T> updater(RoomDatabase db, final String table, final String columns, final Values<T> values) {
    return new EntityDeletionOrUpdateAdapter<T>(db) {
      @Override
      public String createQuery() {
        // For photo_attr this gives "UPDATE OR ABORT `photo_attr` SET `attr_autoid` = ?,`file_id`
        // = ?,… WHERE `attr_autoid` = ?", with twelve SET parameters and a thirteenth for the key.
        String[] names = columns.split(",");
        StringBuilder sql = new StringBuilder("UPDATE OR ABORT `" + table + "` SET ");
        for (int i = 0; i < names.length; i++) {
          sql.append(i == 0 ? "" : ",").append(names[i]).append(" = ?");
        }
        return sql.append(" WHERE ").append(names[0]).append(" = ?").toString();
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, T value) {
        Object[] row = values.of(value);
        PhotoRows.bind(stmt, 0, row);
        // The key goes after the SET values: with 12 columns the row takes ?1..?12 and row[0]
        // takes ?13.
        PhotoRows.bind(stmt, row.length, row[0]);
      }
    };
  }

  /** DELETE of a row by its id column (the first one). */
  static <T> EntityDeletionOrUpdateAdapter<T> deleter(RoomDatabase db, final String table, final String columns, final Values<T> values) {
    return new EntityDeletionOrUpdateAdapter<T>(db) {
      @Override
      public String createQuery() {
        // Only the first column name is used, giving for example DELETE FROM `local_file` WHERE
        // `file_autoid` = ?.
        return "DELETE FROM `" + table + "` WHERE " + columns.split(",")[0] + " = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, T value) {
        // The whole row is built, but only its key, element 0, is bound.
        PhotoRows.bind(stmt, 0, values.of(value)[0]);
      }
    };
  }
}
