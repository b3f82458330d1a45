/*
 * Implements the timeline DAO with hand-written SQL over photo_master, photo_attr and local_file,
 * and hands binding, row reading and statement running to PhotoRows. Whole-row writes go through
 * Room adapters built once in the constructor. Set-based maintenance, such as bucket flags, orphan
 * and stale cleanup and day headers, runs as single UPDATE or DELETE statements through
 * PhotoRows.execute. Reads come back three ways: paging factories that re-query when their tables
 * change, RxJava Observables that re-run on table invalidation, and one-shot lookups that return
 * null or 0 when nothing matches. Some maintenance steps read what an earlier one wrote, so
 * updateTimelinePhotos fixes their order.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;

import com.evsatro.cloudikephotos.core.data.combined.HeaderDto;
import com.evsatro.cloudikephotos.core.data.combined.LocalFileWithChecksum;
import com.evsatro.cloudikephotos.core.data.combined.PhotoMasterWithChecksum;
import com.evsatro.cloudikephotos.core.data.combined.TimelineItem;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The timeline tables: photo_master (photos and the day headers), photo_attr (what a photo is) and
 * local_file (where it lies on the device). Headers carry header_date (yyyy-MM-dd, local time) and
 * the newest created_orig_at of their day, so they sort above that day's photos.
 */
public final class TimelineDaoImpl extends TimelineDao {
  /**
   * SQL expression for a photo's local calendar day: created_orig_at is in milliseconds, so it is
   * divided by 1000 into seconds before strftime. getDayHeaderRows groups by this day, and getAll
   * compares it with the day of the time it is passed.
   */
  private static final String DAY = "strftime('%Y-%m-%d', created_orig_at / 1000, 'unixepoch', 'localtime')";

  /**
   * LEFT JOIN, so photo_master rows without a matching attr still appear, with NULL in every
   * photo_attr column.
   */
  private static final String TIMELINE_FROM = " FROM photo_master LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid";

  private final RoomDatabase __db;

  /**
   * The adapters are built once and reused across calls, and each one keeps its own compiled
   * statement.
   */
  private final EntityInsertionAdapter<PhotoMasterEntity> __insertionAdapterOfPhotoMasterEntity;

  private final EntityInsertionAdapter<PhotoAttrEntity> __insertionAdapterOfPhotoAttrEntity;

  private final EntityInsertionAdapter<LocalFileEntity> __insertionAdapterOfLocalFileEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __updateAdapterOfPhotoMasterEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __updateAdapterOfPhotoAttrEntity;

  private final EntityDeletionOrUpdateAdapter<LocalFileEntity> __updateAdapterOfLocalFileEntity;

  public TimelineDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // One Values mapper per entity feeds both its inserter and its updater, so insert and update
    // bind the same column order.
    PhotoRows.Values<PhotoMasterEntity> master = new PhotoRows.Values<PhotoMasterEntity>() {
      @Override
      public Object[] of(PhotoMasterEntity value) {
        return PhotoRows.masterValues(value);
      }
    };
    PhotoRows.Values<PhotoAttrEntity> attr = new PhotoRows.Values<PhotoAttrEntity>() {
      @Override
      public Object[] of(PhotoAttrEntity value) {
        return PhotoRows.attrValues(value);
      }
    };
    PhotoRows.Values<LocalFileEntity> file = new PhotoRows.Values<LocalFileEntity>() {
      @Override
      public Object[] of(LocalFileEntity value) {
        return PhotoRows.fileValues(value);
      }
    };
    this.__insertionAdapterOfPhotoMasterEntity = PhotoRows.inserter(__db, "photo_master", PhotoRows.MASTER_COLUMNS, master);
    this.__insertionAdapterOfPhotoAttrEntity = PhotoRows.inserter(__db, "photo_attr", PhotoRows.ATTR_COLUMNS, attr);
    this.__insertionAdapterOfLocalFileEntity = PhotoRows.inserter(__db, "local_file", PhotoRows.FILE_COLUMNS, file);
    this.__updateAdapterOfPhotoMasterEntity = PhotoRows.updater(__db, "photo_master", PhotoRows.MASTER_COLUMNS, master);
    this.__updateAdapterOfPhotoAttrEntity = PhotoRows.updater(__db, "photo_attr", PhotoRows.ATTR_COLUMNS, attr);
    this.__updateAdapterOfLocalFileEntity = PhotoRows.updater(__db, "local_file", PhotoRows.FILE_COLUMNS, file);
  }

  /**
   * Single-row insert in its own transaction that returns the new rowid; because of INSERT OR
   * REPLACE, a row whose key already exists is replaced rather than rejected.
   */
  private <T> long insert(EntityInsertionAdapter<T> adapter, T value) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      long id = adapter.insertAndReturnId(value);
      __db.setTransactionSuccessful();
      return id;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple runs the UPDATE once per element and returns the summed count of changed rows;
   * an element whose id is not in the table adds 0.
   */
  private <T> int update(EntityDeletionOrUpdateAdapter<T> adapter, List<T> values) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      int count = adapter.handleMultiple(values);
      __db.setTransactionSuccessful();
      return count;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertLocalFile(LocalFileEntity file) {
    return insert(__insertionAdapterOfLocalFileEntity, file);
  }

  @Override
  public long insertPhotoAttr(PhotoAttrEntity attr) {
    return insert(__insertionAdapterOfPhotoAttrEntity, attr);
  }

  @Override
  public long insertPhotoMaster(PhotoMasterEntity photo) {
    return insert(__insertionAdapterOfPhotoMasterEntity, photo);
  }

  @Override
  public List<Long> insertPhotos(List<PhotoMasterEntity> photos) {
    // Inserts all the photos in one transaction, so either every row lands or none does; the ids
    // come back in list order.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      List<Long> ids = __insertionAdapterOfPhotoMasterEntity.insertAndReturnIdsList(photos);
      __db.setTransactionSuccessful();
      return ids;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateLocalFile(LocalFileEntity file) {
    // Returns 1 when the row's id exists and 0 otherwise.
    return update(__updateAdapterOfLocalFileEntity, java.util.Collections.singletonList(file));
  }

  @Override
  public int updatePhotoAttr(PhotoAttrEntity attr) {
    return update(__updateAdapterOfPhotoAttrEntity, java.util.Collections.singletonList(attr));
  }

  @Override
  public int updatePhotoMaster(PhotoMasterEntity photo) {
    return update(__updateAdapterOfPhotoMasterEntity, java.util.Collections.singletonList(photo));
  }

  @Override
  public void updatePhotos(List<PhotoMasterEntity> photos) {
    // The count of changed rows from update is dropped.
    update(__updateAdapterOfPhotoMasterEntity, photos);
  }

  /**
   * Builds a paging factory over one fixed query. LimitOffsetDataSource counts the rows, pages
   * with LIMIT/OFFSET and invalidates itself when photo_master or photo_attr change, after which
   * the factory creates a fresh DataSource.
   */
  private DataSource.Factory<Integer, TimelineItem> pages(final String sql) {
    // The query takes no arguments and is acquired once, so every DataSource from this factory
    // shares the same statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 0);
    return new DataSource.Factory<Integer, TimelineItem>() {
      @Override
      public DataSource<Integer, TimelineItem> create() {
        return new LimitOffsetDataSource<TimelineItem>(__db, _statement, false, "photo_master", "photo_attr") {
          @Override
          protected List<TimelineItem> convertRows(Cursor cursor) {
            List<TimelineItem> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
              // Each row is read by column name through TIMELINE, so the SQL must select
              // TIMELINE_COLUMNS.
              list.add(PhotoRows.TIMELINE.read(cursor));
            }
            return list;
          }
        };
      }
    };
  }

  /** Photos that lie on the device, newest first, without headers. */
  @Override
  public DataSource.Factory<Integer, TimelineItem> getPhotoPages() {
    // file_path comes from photo_attr, so a photo whose attr has no local file left drops out,
    // because updateAttrLocalFiles sets that attr's file_path to NULL.
    return pages("SELECT " + PhotoRows.TIMELINE_COLUMNS + TIMELINE_FROM + " WHERE is_header = 0 AND is_deleted = 0 AND file_path IS NOT NULL ORDER BY created_orig_at DESC");
  }

  /** The whole timeline, newest first, each day's header above its photos. */
  @Override
  public DataSource.Factory<Integer, TimelineItem> getTimelinePages() {
    // Ties on created_orig_at go to headers: a header holds the newest time of its day, which
    // equals that day's newest photo, and is_header DESC puts the header (1) above the photo (0).
    return pages("SELECT " + PhotoRows.TIMELINE_COLUMNS + TIMELINE_FROM + " WHERE is_deleted = 0 ORDER BY created_orig_at DESC, is_header DESC");
  }

  @Override
  public TimelineItem getTimelineItem(String id) {
    // Looks up by backend_id with no is_header or is_deleted filter and returns null when nothing
    // matches.
    return PhotoRows.first(__db, PhotoRows.TIMELINE, "SELECT " + PhotoRows.TIMELINE_COLUMNS + TIMELINE_FROM + " WHERE backend_id = ?", id);
  }

  @Override
  public Observable<List<TimelineItem>> observePhotosByBucket(final long bucketId) {
    // The Observable emits on subscription and re-runs the query whenever any of the three tables
    // is invalidated; local_file is listed because the bucket filter reads it.
    return RxRoom.createObservable(__db, false, new String[]{"photo_master", "photo_attr", "local_file"}, new Callable<List<TimelineItem>>() {
      @Override
      public List<TimelineItem> call() {
        // The id is bound as a string, so 42 binds as '42', to match bucket_id_f values, which are
        // read as text.
        return PhotoRows.list(__db, PhotoRows.TIMELINE, "SELECT " + PhotoRows.TIMELINE_COLUMNS + TIMELINE_FROM + " WHERE is_deleted = 0 AND attr_autoid IN (SELECT attr_id_f FROM local_file WHERE bucket_id_f = ?) ORDER BY created_orig_at DESC", String.valueOf(bucketId));
      }
    });
  }

  @Override
  public Observable<List<TimelineItem>> getAll(final long dayTime) {
    // Watches only photo_master and photo_attr, which are the only tables this query reads.
    return RxRoom.createObservable(__db, false, new String[]{"photo_master", "photo_attr"}, new Callable<List<TimelineItem>>() {
      @Override
      public List<TimelineItem> call() {
        // Both sides go through the same strftime conversion, so every photo taken on the local
        // day that contains dayTime matches, whatever its hour; dayTime is in milliseconds, like
        // created_orig_at.
        return PhotoRows.list(__db, PhotoRows.TIMELINE, "SELECT " + PhotoRows.TIMELINE_COLUMNS + TIMELINE_FROM + " WHERE is_deleted = 0 AND is_header = 0 AND " + DAY + " = strftime('%Y-%m-%d', ? / 1000, 'unixepoch', 'localtime') ORDER BY created_orig_at DESC", dayTime);
      }
    });
  }

  @Override
  public PhotoMasterEntity findPhotoById(long id) {
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE photo_autoid = ?", id);
  }

  @Override
  public PhotoMasterEntity findPhotoByBackendId(String backendId) {
    // is_header = 0 keeps day headers out, since a header is also a photo_master row.
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE backend_id = ? AND is_header = 0", backendId);
  }

  @Override
  public PhotoMasterEntity findPhotoByLocalFileId(long id) {
    // Goes from the file to the photo through their shared attr id; if several photos share that
    // attr, the first row the join returns wins.
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT photo_master.* FROM photo_master INNER JOIN local_file ON photo_master.attr_id_p = local_file.attr_id_f WHERE local_file.file_autoid = ?", id);
  }

  @Override
  public PhotoMasterEntity findPhotoByPath(String path) {
    // Matches photo_attr.file_path, the path the attr currently points at, not local_file.path.
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT photo_master.* FROM photo_master INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid WHERE photo_attr.file_path = ?", path);
  }

  @Override
  public PhotoMasterEntity findPhotoByAttrId(long id) {
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE attr_id_p = ? AND is_header = 0", id);
  }

  @Override
  public PhotoMasterWithChecksum findPhotoWithChecksum(String id) {
    // INNER JOIN: a photo without an attr gives null rather than a result with a null checksum.
    return PhotoRows.first(__db, new PhotoRows.Reader<PhotoMasterWithChecksum>() {
      @Override
      public PhotoMasterWithChecksum read(Cursor cursor) {
        // MASTER reads the photo_master columns by name and skips the extra checksum column, which
        // is read separately here.
        return new PhotoMasterWithChecksum(PhotoRows.MASTER.read(cursor), cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "checksum")));
      }
    }, "SELECT photo_master.*, photo_attr.checksum FROM photo_master INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid WHERE photo_master.backend_id = ? AND is_header = 0", id);
  }

  @Override
  public LocalFileWithChecksum findLocalFileWithChecksum(String path) {
    // LEFT JOIN: a file with no attr still comes back, with a null checksum.
    return PhotoRows.first(__db, new PhotoRows.Reader<LocalFileWithChecksum>() {
      @Override
      public LocalFileWithChecksum read(Cursor cursor) {
        return new LocalFileWithChecksum(PhotoRows.FILE.read(cursor), cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "checksum")));
      }
    }, "SELECT local_file.*, photo_attr.checksum FROM local_file LEFT JOIN photo_attr ON local_file.attr_id_f = photo_attr.attr_autoid WHERE local_file.path = ?", path);
  }

  /**
   * Reads by position (id, date, time), so every header query must select its columns in that
   * order.
   */
  private static final PhotoRows.Reader<HeaderDto> HEADER = new PhotoRows.Reader<HeaderDto>() {
    @Override
    public HeaderDto read(Cursor cursor) {
      return new HeaderDto(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
    }
  };

  @Override
  public HeaderDto findHeaderByDate(String date) {
    // Finds a stored header by its day string.
    return PhotoRows.first(__db, HEADER, "SELECT photo_autoid, header_date, created_orig_at FROM photo_master WHERE is_header = 1 AND header_date = ?", date);
  }

  /** One header row per day that has photos, with the newest time of that day. */
  @Override
  public List<HeaderDto> getDayHeaderRows() {
    // These rows are computed, not stored: the literal 0 fills the id column and the day is DAY
    // applied to each non-deleted photo. For example, three photos of one day collapse into one
    // row carrying the latest of their three times.
    return PhotoRows.list(__db, HEADER, "SELECT 0, " + DAY + " AS day, MAX(created_orig_at) FROM photo_master WHERE is_header = 0 AND is_deleted = 0 GROUP BY day");
  }

  /** Marks every header stale; rebuildDayHeaders sets back the ones whose day still has photos. */
  @Override
  public void markHeadersStale() {
    PhotoRows.execute(__db, "UPDATE photo_master SET header_is_exist = 0 WHERE is_header = 1");
  }

  /** Drops the headers that rebuildDayHeaders did not set back. */
  @Override
  public void deleteStaleHeaders() {
    PhotoRows.execute(__db, "DELETE FROM photo_master WHERE is_header = 1 AND header_is_exist = 0");
  }

  @Override
  public void deleteLocalFilesByPath(List<String> paths) {
    PhotoRows.execute(__db, "DELETE FROM photo_master WHERE is_header = 0 AND backend_id IN (" + PhotoRows.placeholders(paths) + ")", paths.toArray());
  }

  @Override
  public void deletePhotosByAutoIds(List<Long> photoAutoIds) {
    // One placeholder per id, bound in list order.
    PhotoRows.execute(__db, "DELETE FROM photo_master WHERE photo_autoid IN (" + PhotoRows.placeholders(photoAutoIds) + ")", photoAutoIds.toArray());
  }

  /** Photos known to the cloud. */
  @Override
  public int countPhotos() {
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM photo_master WHERE is_header = 0 AND backend_id IS NOT NULL");
  }

  @Override
  public boolean hasPhoto(long id) {
    // Any count above 0 means true, and headers count too because is_header is not filtered.
    return PhotoRows.number(__db, "SELECT COUNT(*) FROM photo_master WHERE photo_autoid = ?", id) > 0;
  }

  @Override
  public int countByAttrId(long id) {
    // Counts only real photos that point at the attr; headers are excluded.
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM photo_master WHERE attr_id_p = ? AND is_header = 0", id);
  }

  /** Local files of an attr (callers pass the attr id). */
  @Override
  public int countByBucket(long bucketId) {
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM local_file WHERE attr_id_f = ?", bucketId);
  }

  /** The attr with this checksum (callers pass a checksum). */
  @Override
  public PhotoAttrEntity findPhotoAttrByPath(String path) {
    return PhotoRows.first(__db, PhotoRows.ATTR, "SELECT * FROM photo_attr WHERE checksum = ?", path);
  }

  @Override
  public PhotoAttrEntity findPhotoAttrById(long id) {
    return PhotoRows.first(__db, PhotoRows.ATTR, "SELECT * FROM photo_attr WHERE attr_autoid = ?", id);
  }

  @Override
  public LocalFileEntity findLocalFile(String path) {
    return PhotoRows.first(__db, PhotoRows.FILE, "SELECT * FROM local_file WHERE path = ?", path);
  }

  /** Photos marked deleted are gone for good. */
  @Override
  public void deleteRemovedPhotos() {
    PhotoRows.execute(__db, "DELETE FROM photo_master WHERE is_deleted = 1");
  }

  /** Drops the cloud's photos before a full reload; photos of local files stay. */
  @Override
  public void deleteCloudOnlyPhotos() {
    // A photo stays when any local_file row refers to its attr, whatever that file's is_exist.
    PhotoRows.execute(__db, "DELETE FROM photo_master WHERE backend_id IS NOT NULL AND attr_id_p NOT IN (SELECT attr_id_f FROM local_file)");
  }

  /** Drops the attrs that neither a photo nor a local file refers to. */
  @Override
  public void deleteOrphanPhotoAttrs() {
    // An attr survives if either photo_master or local_file still points at it.
    PhotoRows.execute(__db, "DELETE FROM photo_attr WHERE attr_autoid NOT IN (SELECT attr_id_p FROM photo_master) AND attr_autoid NOT IN (SELECT attr_id_f FROM local_file)");
  }

  /** Starts a local scan: every local file is unconfirmed until the scan sees it again. */
  @Override
  public void markLocalFilesUnconfirmed() {
    PhotoRows.execute(__db, "UPDATE local_file SET is_exist = 0");
  }

  @Override
  public int deleteMissingLocalFileRecords() {
    // Second half of the scan that markLocalFilesUnconfirmed starts: rows the scan did not set
    // back to is_exist = 1 are deleted, and the number deleted is returned.
    return PhotoRows.execute(__db, "DELETE FROM local_file WHERE is_exist = 0");
  }

  /** Local files take the enabled flag of their bucket. */
  @Override
  public void updateBuckets() {
    // A file whose bucket has no row in the bucket table gets 0 through IFNULL, so it counts as
    // disabled.
    PhotoRows.execute(__db, "UPDATE local_file SET is_bucket_enabled_f = IFNULL((SELECT is_enabled FROM bucket WHERE bucket.bucket_id = local_file.bucket_id_f), 0)");
  }

  @Override
  public void refreshBuckets() {
    // Does the same work as updateBuckets.
    updateBuckets();
  }

  /** Local files of buckets that are gone go too. */
  @Override
  public void deleteLocalFilesOfMissingBuckets() {
    PhotoRows.execute(__db, "DELETE FROM local_file WHERE bucket_id_f NOT IN (SELECT bucket_id FROM bucket)");
  }

  /** An attr is enabled when one of its local files lies in an enabled bucket. */
  @Override
  public void updatePhotoAttrs() {
    // EXISTS yields 1 or 0, so the flag is rewritten for every attr on each run, not only for
    // changed ones.
    PhotoRows.execute(__db, "UPDATE photo_attr SET is_bucket_enabled_a = EXISTS (SELECT 1 FROM local_file WHERE local_file.attr_id_f = photo_attr.attr_autoid AND local_file.is_bucket_enabled_f = 1)");
  }

  /** An attr points at one of its local files, or at none when it has none left. */
  @Override
  public void updateAttrLocalFiles() {
    // Both columns use the same subquery order, which prefers a file in an enabled bucket. When no
    // files are left, file_id becomes 0 through IFNULL and file_path becomes NULL, because the
    // empty subquery gives NULL.
    PhotoRows.execute(__db, "UPDATE photo_attr SET file_id = IFNULL((SELECT file_autoid FROM local_file WHERE local_file.attr_id_f = photo_attr.attr_autoid ORDER BY is_bucket_enabled_f DESC LIMIT 1), 0), file_path = (SELECT path FROM local_file WHERE local_file.attr_id_f = photo_attr.attr_autoid ORDER BY is_bucket_enabled_f DESC LIMIT 1)");
  }

  @Override
  public void updateTimelinePhotos() {
    // Order matters: updatePhotoAttrs reads local_file.is_bucket_enabled_f, which updateBuckets
    // must refresh first.
    updateBuckets();
    updatePhotoAttrs();
  }

  @Override
  public void resetTimeline() {
    __db.assertNotMainThread();
    // The three deletes run inside one outer transaction in which each PhotoRows.execute nests its
    // own, so the tables are cleared together or, on failure, not at all.
    __db.beginTransaction();
    try {
      // local_file goes first, then photo_master, then photo_attr, the table both of the others
      // point at.
      PhotoRows.execute(__db, "DELETE FROM local_file");
      PhotoRows.execute(__db, "DELETE FROM photo_master");
      PhotoRows.execute(__db, "DELETE FROM photo_attr");
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
