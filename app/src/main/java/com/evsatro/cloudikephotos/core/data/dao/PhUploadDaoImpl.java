/*
 * Reads and writes the photo_master, photo_attr, local_file and upload tables for the upload flow,
 * running SQL against the shared RoomDatabase through PhotoRows helpers. The constructor builds
 * insert, update and delete adapters once, each from a table's column list and a value mapper.
 * Every adapter write runs in its own transaction through insert or handle, and both of those
 * assert that they are off the main thread. Single-table queries map rows with a PhotoRows reader.
 * Joined photo, attr and upload rows are mapped by COMPOSITE. Two methods return observables that
 * Room re-runs whenever the tables they list change.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RxRoom;

import com.evsatro.cloudikephotos.core.data.combined.PhotoWithAttrAndUpload;
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The upload side of the photo tables: photo rows (photo_master), attr rows (photo_attr), local
 * files and upload rows (one per photo being uploaded).
 */
public final class PhUploadDaoImpl extends PhUploadDao {
  /**
   * Base join shared by the composite finders, which append their own WHERE clause. photo_attr is
   * inner-joined, so a photo without an attr row never appears. upload is left-joined, so a photo
   * without an upload row still comes back, with its upload columns null.
   */
  private static final String PHOTO_WITH_ATTR = "SELECT photo_master.*, photo_attr.*, upload.* FROM photo_master INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid LEFT JOIN upload ON upload.photo_id = photo_master.photo_autoid";

  private final RoomDatabase __db;

  /**
   * Each insertion adapter returns the new rowid. The update and delete adapters return the number
   * of rows they changed.
   */
  private final EntityInsertionAdapter<PhotoMasterEntity> __insertionAdapterOfPhotoMasterEntity;

  private final EntityInsertionAdapter<PhotoAttrEntity> __insertionAdapterOfPhotoAttrEntity;

  private final EntityInsertionAdapter<LocalFileEntity> __insertionAdapterOfLocalFileEntity;

  private final EntityInsertionAdapter<UploadEntity> __insertionAdapterOfUploadEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __updateAdapterOfPhotoMasterEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __updateAdapterOfPhotoAttrEntity;

  private final EntityDeletionOrUpdateAdapter<LocalFileEntity> __updateAdapterOfLocalFileEntity;

  private final EntityDeletionOrUpdateAdapter<UploadEntity> __updateAdapterOfUploadEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoMasterEntity> __deletionAdapterOfPhotoMasterEntity;

  private final EntityDeletionOrUpdateAdapter<PhotoAttrEntity> __deletionAdapterOfPhotoAttrEntity;

  public PhUploadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // One value mapper per table is shared by that table's inserter, updater and deleter, so all
    // three bind values from the same mapping.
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
    PhotoRows.Values<UploadEntity> upload = new PhotoRows.Values<UploadEntity>() {
      @Override
      public Object[] of(UploadEntity value) {
        return PhotoRows.uploadValues(value);
      }
    };
    // Only photo_master and photo_attr get deleters. local_file and upload rows are removed by the
    // id-based DELETE statements further down.
    this.__insertionAdapterOfPhotoMasterEntity = PhotoRows.inserter(__db, "photo_master", PhotoRows.MASTER_COLUMNS, master);
    this.__insertionAdapterOfPhotoAttrEntity = PhotoRows.inserter(__db, "photo_attr", PhotoRows.ATTR_COLUMNS, attr);
    this.__insertionAdapterOfLocalFileEntity = PhotoRows.inserter(__db, "local_file", PhotoRows.FILE_COLUMNS, file);
    this.__insertionAdapterOfUploadEntity = PhotoRows.inserter(__db, "upload", PhotoRows.UPLOAD_COLUMNS, upload);
    this.__updateAdapterOfPhotoMasterEntity = PhotoRows.updater(__db, "photo_master", PhotoRows.MASTER_COLUMNS, master);
    this.__updateAdapterOfPhotoAttrEntity = PhotoRows.updater(__db, "photo_attr", PhotoRows.ATTR_COLUMNS, attr);
    this.__updateAdapterOfLocalFileEntity = PhotoRows.updater(__db, "local_file", PhotoRows.FILE_COLUMNS, file);
    this.__updateAdapterOfUploadEntity = PhotoRows.updater(__db, "upload", PhotoRows.UPLOAD_COLUMNS, upload);
    this.__deletionAdapterOfPhotoMasterEntity = PhotoRows.deleter(__db, "photo_master", PhotoRows.MASTER_COLUMNS, master);
    this.__deletionAdapterOfPhotoAttrEntity = PhotoRows.deleter(__db, "photo_attr", PhotoRows.ATTR_COLUMNS, attr);
  }

  /**
   * Runs a single adapter insert in a transaction and returns the row id. If the insert throws,
   * setTransactionSuccessful is never reached, so the endTransaction in finally rolls the write
   * back.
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
   * Uses the same transaction pattern for an update or delete adapter. The result is the count of
   * rows the adapter changed, which is 0 when no row has the entity's key.
   */
  private <T> int handle(EntityDeletionOrUpdateAdapter<T> adapter, T value) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      int count = adapter.handle(value);
      __db.setTransactionSuccessful();
      return count;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads one joined row as a photo, its attr and an optional upload. A null upload_autoid means
   * the left join found no upload row, so upload is set to null instead of being read as a row of
   * empty values.
   */
  private static final PhotoRows.Reader<PhotoWithAttrAndUpload> COMPOSITE = new PhotoRows.Reader<PhotoWithAttrAndUpload>() {
    @Override
    public PhotoWithAttrAndUpload read(Cursor cursor) {
      UploadEntity upload = cursor.isNull(cursor.getColumnIndexOrThrow("upload_autoid")) ? null : PhotoRows.UPLOAD.read(cursor);
      return new PhotoWithAttrAndUpload(PhotoRows.MASTER.read(cursor), PhotoRows.ATTR.read(cursor), upload);
    }
  };

  @Override
  public long insertPhUpload(PhotoMasterEntity photoUploadEntity) {
    return insert(__insertionAdapterOfPhotoMasterEntity, photoUploadEntity);
  }

  @Override
  public int updatePhUpload(PhotoMasterEntity photoUploadEntity) {
    return handle(__updateAdapterOfPhotoMasterEntity, photoUploadEntity);
  }

  @Override
  public void deletePhUpload(PhotoMasterEntity photoUploadEntity) {
    handle(__deletionAdapterOfPhotoMasterEntity, photoUploadEntity);
  }

  @Override
  public PhotoMasterEntity getPhUploadById(long id) {
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE photo_autoid = ?", id);
  }

  @Override
  public PhotoMasterEntity getPhUploadByPath(String path) {
    // Matches on the attr row's file_path. If several photos share one attr, only one of them is
    // returned.
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT photo_master.* FROM photo_master INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid WHERE photo_attr.file_path = ?", path);
  }

  @Override
  public PhotoMasterEntity getPhUploadByLocalId(long localId) {
    // Joins through local_file on the shared attr id and matches on the media-store local_id
    // rather than on file_autoid.
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT photo_master.* FROM photo_master INNER JOIN local_file ON photo_master.attr_id_p = local_file.attr_id_f WHERE local_file.local_id = ?", localId);
  }

  @Override
  public Observable<List<PhotoMasterEntity>> observePhUploadsByIds(final List<Long> ids) {
    // Re-runs whenever photo_master changes. call rebuilds the IN list on each run, with one
    // placeholder per id, from the captured ids list.
    return RxRoom.createObservable(__db, false, new String[]{"photo_master"}, new Callable<List<PhotoMasterEntity>>() {
      @Override
      public List<PhotoMasterEntity> call() {
        return PhotoRows.list(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE photo_autoid IN (" + PhotoRows.placeholders(ids) + ")", ids.toArray());
      }
    });
  }

  @Override
  public void updatePhUploadTime(long uploadId, long time) {
    // Moves the upload row's next retry time. The row is keyed by upload_autoid, not by the photo
    // id.
    PhotoRows.execute(__db, "UPDATE upload SET next_retry_at = ? WHERE upload_autoid = ?", time, uploadId);
  }

  @Override
  public void updatePhUploadState(long uploadId, int uploadStatus, long time) {
    // uploadStatus is an ordinal of UploadStatus2 and is stored under its name. A value outside 0
    // to values().length - 1 throws ArrayIndexOutOfBoundsException. The row is chosen by
    // photo_autoid, and updated_at is set to time.
    PhotoRows.execute(__db, "UPDATE photo_master SET upload_status = ?, updated_at = ? WHERE photo_autoid = ?", PhotoMasterEntity.UploadStatus2.values()[uploadStatus].name(), time, uploadId);
  }

  @Override
  public int countPhUploads() {
    // COUNT(*) comes back as a number and is narrowed to int.
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM upload");
  }

  @Override
  public int countPhotosByPaths(List<String> paths) {
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM photo_master INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid WHERE photo_master.is_header = 0 AND photo_master.upload_status != 'DONE' AND photo_attr.is_bucket_enabled_a = 1 AND photo_attr.media_type IN (" + PhotoRows.placeholders(paths) + ")", paths.toArray());
  }

  @Override
  public List<PhotoMasterEntity> getUploadingPhUploads() {
    return PhotoRows.list(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE upload_status = ?", PhotoMasterEntity.UploadStatus2.UPLOADING.name());
  }

  @Override
  public Observable<Integer> observeUploadCount() {
    // Emits again whenever photo_master or photo_attr changes. It counts non-header photos in
    // enabled buckets whose status is anything other than DONE.
    return RxRoom.createObservable(__db, false, new String[]{"photo_master", "photo_attr"}, new Callable<Integer>() {
      @Override
      public Integer call() {
        return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM photo_master INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid WHERE photo_master.is_header = 0 AND photo_master.upload_status != 'DONE' AND photo_attr.is_bucket_enabled_a = 1");
      }
    });
  }

  @Override
  public void insertLocalFile(LocalFileEntity localFileEntity) {
    insert(__insertionAdapterOfLocalFileEntity, localFileEntity);
  }

  @Override
  public long insertPhoto(PhotoAttrEntity photoEntity) {
    return insert(__insertionAdapterOfPhotoAttrEntity, photoEntity);
  }

  @Override
  public int updatePhoto(PhotoAttrEntity photoEntity) {
    return handle(__updateAdapterOfPhotoAttrEntity, photoEntity);
  }

  @Override
  public void deletePhoto(PhotoAttrEntity photoEntity) {
    handle(__deletionAdapterOfPhotoAttrEntity, photoEntity);
  }

  @Override
  public void deletePhotos(List<Long> photoIds) {
    // Deletes attr rows by attr_autoid, binding one placeholder per id.
    PhotoRows.execute(__db, "DELETE FROM photo_attr WHERE attr_autoid IN (" + PhotoRows.placeholders(photoIds) + ")", photoIds.toArray());
  }

  @Override
  public PhotoAttrEntity getPhotoById(long id) {
    return PhotoRows.first(__db, PhotoRows.ATTR, "SELECT * FROM photo_attr WHERE attr_autoid = ?", id);
  }

  @Override
  public PhotoAttrEntity getPhotoByPath(String path) {
    return PhotoRows.first(__db, PhotoRows.ATTR, "SELECT * FROM photo_attr WHERE file_path = ?", path);
  }

  @Override
  public void deleteLocalFile(long localId) {
    // localId here is compared with file_autoid, not with local_id. getLocalFileByLocalId below
    // matches on local_id.
    PhotoRows.execute(__db, "DELETE FROM local_file WHERE file_autoid = ?", localId);
  }

  @Override
  public LocalFileEntity getLocalFileByLocalId(long localId) {
    return PhotoRows.first(__db, PhotoRows.FILE, "SELECT * FROM local_file WHERE local_id = ?", localId);
  }

  @Override
  public int updateLocalFileRow(LocalFileEntity localFileEntity) {
    return handle(__updateAdapterOfLocalFileEntity, localFileEntity);
  }

  @Override
  public LocalFileEntity getLocalFile(long autoId) {
    return PhotoRows.first(__db, PhotoRows.FILE, "SELECT * FROM local_file WHERE file_autoid = ?", autoId);
  }

  @Override
  public PhotoWithAttrAndUpload findPhotoByPath(String path, long exceptId) {
    // Looks for a photo with the same file path other than the one whose photo_autoid is exceptId.
    return PhotoRows.first(__db, COMPOSITE, PHOTO_WITH_ATTR + " WHERE photo_attr.file_path = ? AND photo_master.photo_autoid != ?", path, exceptId);
  }

  @Override
  public PhotoWithAttrAndUpload findPhotoByPathInBuckets(String path, List<String> bucketIds, long exceptId) {
    // The arguments must follow the placeholder order: path, then one value per bucket id for the
    // IN list, then exceptId. For bucketIds [a, b] the arguments are path, a, b, exceptId.
    List<Object> args = new ArrayList<>();
    args.add(path);
    args.addAll(bucketIds);
    args.add(exceptId);
    // The subquery keeps only attrs that have at least one local file in one of the given buckets.
    return PhotoRows.first(__db, COMPOSITE, PHOTO_WITH_ATTR + " WHERE photo_attr.file_path = ? AND photo_attr.attr_autoid IN (SELECT attr_id_f FROM local_file WHERE bucket_id_f IN (" + PhotoRows.placeholders(bucketIds) + ")) AND photo_master.photo_autoid != ?", args.toArray());
  }

  @Override
  public void updatePhotoPath(long id, String path) {
    PhotoRows.execute(__db, "UPDATE photo_attr SET file_path = ? WHERE attr_autoid = ?", path, id);
  }

  @Override
  public long insertPhotoLink(UploadEntity photoLinkEntity) {
    return insert(__insertionAdapterOfUploadEntity, photoLinkEntity);
  }

  @Override
  public void updatePhotoLink(UploadEntity photoLinkEntity) {
    handle(__updateAdapterOfUploadEntity, photoLinkEntity);
  }

  @Override
  public int countPhotoLinks(long photoId) {
    // Counts the upload rows that belong to one photo.
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM upload WHERE photo_id = ?", photoId);
  }

  @Override
  public void deletePhotoLink(long photoId) {
    PhotoRows.execute(__db, "DELETE FROM upload WHERE photo_id = ?", photoId);
  }

  @Override
  public UploadEntity getPhotoLinkById(long photoId) {
    return PhotoRows.first(__db, PhotoRows.UPLOAD, "SELECT * FROM upload WHERE upload_autoid = ?", photoId);
  }

  @Override
  public UploadEntity getPhotoLinkByAlbumId(long albumId) {
    return PhotoRows.first(__db, PhotoRows.UPLOAD, "SELECT * FROM upload WHERE upload_autoid = ?", albumId);
  }

  @Override
  public int countLocalFilesInBucket(long bucketId) {
    // bucket_id_f is a TEXT column, so the numeric id is bound as its decimal string. For example,
    // 42 is matched as "42".
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM local_file WHERE bucket_id_f = ?", String.valueOf(bucketId));
  }

  @Override
  public PhotoWithAttrAndUpload findPhotoForUpload(String status, long maxSize) {
    // Picks the newest photo, by largest created_orig_at, that has the given status, is no larger
    // than maxSize and has a forced upload row. The is_forced condition means only photos that
    // have an upload row can match, even though the base join is a left join.
    return PhotoRows.first(__db, COMPOSITE, PHOTO_WITH_ATTR + " WHERE photo_master.upload_status = ? AND upload.is_forced = 1 AND photo_attr.size <= ? ORDER BY photo_master.created_orig_at DESC LIMIT 1", status, maxSize);
  }

  @Override
  public PhotoWithAttrAndUpload findPhotoForUploadByMediaTypes(String status, List<String> mediaTypes, long maxSize) {
    // The argument order follows the placeholders: status, then each media type, then maxSize.
    List<Object> args = new ArrayList<>();
    args.add(status);
    args.addAll(mediaTypes);
    args.add(maxSize);
    // Applies the same newest-first pick as findPhotoForUpload, without the upload condition. It
    // also skips header rows, deleted photos and photos in disabled buckets.
    return PhotoRows.first(__db, COMPOSITE, PHOTO_WITH_ATTR + " WHERE photo_master.upload_status = ? AND photo_master.is_header = 0 AND photo_master.is_deleted = 0 AND photo_attr.is_bucket_enabled_a = 1 AND photo_attr.media_type IN (" + PhotoRows.placeholders(mediaTypes) + ") AND photo_attr.size <= ? ORDER BY photo_master.created_orig_at DESC LIMIT 1", args.toArray());
  }

  @Override
  public void updatePhotoStatus(long photoId, String status) {
    PhotoRows.execute(__db, "UPDATE photo_master SET upload_status = ? WHERE photo_autoid = ?", status, photoId);
  }

  @Override
  public PhotoMasterEntity getPhotoByAttrId(long attrId) {
    // is_header = 0 leaves out the header rows that share photo_master with real photos.
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE attr_id_p = ? AND is_header = 0", attrId);
  }

  @Override
  public PhotoAttrEntity getAttrByChecksum(String checksum) {
    return PhotoRows.first(__db, PhotoRows.ATTR, "SELECT * FROM photo_attr WHERE checksum = ?", checksum);
  }

  @Override
  public int countLocalFilesForAttr(long attrId) {
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM local_file WHERE attr_id_f = ?", attrId);
  }

  @Override
  public LocalFileEntity getLocalFileForAttr(long attrId) {
    // When an attr has several local files, the descending sort on is_bucket_enabled_f puts a file
    // from an enabled bucket first.
    return PhotoRows.first(__db, PhotoRows.FILE, "SELECT * FROM local_file WHERE attr_id_f = ? ORDER BY is_bucket_enabled_f DESC LIMIT 1", attrId);
  }

  @Override
  public PhotoMasterEntity getPhotoByBackendId(String backendId) {
    return PhotoRows.first(__db, PhotoRows.MASTER, "SELECT * FROM photo_master WHERE backend_id = ? AND is_header = 0", backendId);
  }

  @Override
  public int countPhotosForAttr(long attrId) {
    return (int) PhotoRows.number(__db, "SELECT COUNT(*) FROM photo_master WHERE attr_id_p = ? AND is_header = 0", attrId);
  }

  @Override
  public void reassignLocalFiles(long fromAttrId, long toAttrId) {
    // Moves every local file from one attr to the other. The attrs' own file_id and file_path stay
    // as they are until updateAttrLocalFile refreshes them.
    PhotoRows.execute(__db, "UPDATE local_file SET attr_id_f = ? WHERE attr_id_f = ?", toAttrId, fromAttrId);
  }

  @Override
  public void updateAttrLocalFile(long attrId) {
    // Points the attr at its preferred local file, using the same choice as getLocalFileForAttr.
    // With no local file left, file_id falls back to 0 through IFNULL, while file_path becomes
    // NULL because only the first subquery is wrapped. attrId is bound three times, once for each
    // placeholder.
    PhotoRows.execute(__db, "UPDATE photo_attr SET file_id = IFNULL((SELECT file_autoid FROM local_file WHERE attr_id_f = ? ORDER BY is_bucket_enabled_f DESC LIMIT 1), 0), file_path = (SELECT path FROM local_file WHERE attr_id_f = ? ORDER BY is_bucket_enabled_f DESC LIMIT 1) WHERE attr_autoid = ?", attrId, attrId, attrId);
  }

  @Override
  public void updateUploadRetry(long uploadId, int retryCount, long nextRetryAt) {
    // Writes the retry counter and the next retry time together in one statement.
    PhotoRows.execute(__db, "UPDATE upload SET retry_count = ?, next_retry_at = ? WHERE upload_autoid = ?", retryCount, nextRetryAt, uploadId);
  }

  @Override
  public UploadEntity getUploadForPhoto(long photoId) {
    // Matches on photo_id. If a photo has several upload rows, only one of them is returned.
    return PhotoRows.first(__db, PhotoRows.UPLOAD, "SELECT * FROM upload WHERE photo_id = ?", photoId);
  }

  @Override
  public void deleteUploadsForPhotos(List<Long> photoIds) {
    // Deletes the upload rows of the listed photos, binding one placeholder per photo id.
    PhotoRows.execute(__db, "DELETE FROM upload WHERE photo_id IN (" + PhotoRows.placeholders(photoIds) + ")", photoIds.toArray());
  }
}
