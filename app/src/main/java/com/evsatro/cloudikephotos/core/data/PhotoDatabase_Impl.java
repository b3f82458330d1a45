/*
 * Wires the photo database into Room. createOpenHelper gives Room a RoomOpenHelper delegate that
 * creates, drops and opens the schema. Each DAO getter lazily builds one implementation over this
 * database. The TABLES array is the shared list that dropping, invalidation tracking and clearing
 * all walk, so those three stay in step with the schema only while TABLES matches the CREATE
 * statements. IDENTITY_HASH is written into Room's master table when a file is created and is
 * handed to the helper, which reads it back when an existing file is opened. Only clearAllTables
 * insists on running off the main thread.
 */
package com.evsatro.cloudikephotos.core.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evsatro.cloudikephotos.core.data.dao.AlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.AlbumPhotoDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumPhotoDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.BucketDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.ItemDao;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDaoImpl;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDaoImpl;
import com.evsatro.cloudikephotos.core.data.deletedphotos.DeletedPhotoDao;
import com.evsatro.cloudikephotos.core.data.deletedphotos.DeletedPhotoDaoImpl;

/**
 * Room's side of PhotoDatabase: creates the version 35 tables on a new file and hands out one
 * instance of each DAO. Room.databaseBuilder finds this class by its name.
 */
public final class PhotoDatabase_Impl extends PhotoDatabase {
  /**
   * Every table made in createAllTables, in creation order. dropAllTables, the invalidation
   * tracker and clearAllTables all read this list, so a new table has to be added both here and in
   * createAllTables. A table left out here is never dropped or cleared, and changes to it never
   * reach observers.
   */
  private static final String[] TABLES = {"photo_master", "photo_attr", "local_file", "album", "photo_to_album", "upload", "family", "family_member", "bucket", "mgr_34_35_deleted_photo"};

  /**
   * Each DAO field is filled at most once by the double-checked locking in its getter. volatile
   * lets threads that skip the synchronized block see only a fully built instance.
   */
  private volatile AlbumDao _albumDao;
  private volatile AlbumPhotoDao _albumPhotoDao;
  private volatile FamilyDao _familyDao;
  private volatile TimelineDao _timelineDao;
  private volatile ItemDao _itemDao;
  private volatile PhUploadDao _phUploadDao;
  private volatile DeletedPhotoDao _deletedPhotoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries VERSION (35). RoomOpenHelper compares it with the version stored in the
    // file to choose between creating, migrating and plainly opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs when the file is new. IF NOT EXISTS keeps each statement harmless if the table is
        // already present.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_header` INTEGER NOT NULL, `header_date` TEXT, `header_is_exist` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)");
        // Indexes checksum, so that finding an attr row by its checksum avoids a full table scan.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_attr_checksum` ON `photo_attr` (`checksum`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `cover_id` TEXT, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_description_lower` TEXT, `album_type` TEXT NOT NULL, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bucket` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mgr_34_35_deleted_photo` (`local_path` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `backend_id` TEXT NOT NULL, PRIMARY KEY(`local_path`))");
        // A composite index over the deleted-photo key columns. local_path on its own is already
        // the primary key.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_mgr_34_35_deleted_photo_local_path_file_name_file_size` ON `mgr_34_35_deleted_photo` (`local_path`, `file_name`, `file_size`)");
        // Creates Room's master table and stores IDENTITY_HASH in it, so that later opens can
        // compare the stored value with the expected one.
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the tables in TABLES order. IF EXISTS lets a partly created file be dropped
        // without error.
        for (String table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Hands the open connection to RoomDatabase and starts change tracking on it, which the
        // observable DAO queries depend on to re-run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name, context and helper factory all come from the configuration, so this class
    // serves whatever file name the builder was given.
    return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Tracks exactly the TABLES list, so observers are told only about changes to those tables.
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because emptying every table and vacuuming both
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so either every table is emptied or, if any delete
      // throws, the whole clear rolls back.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM come after the transaction ends because SQLite rejects VACUUM
      // inside a transaction. The inTransaction check skips VACUUM if an outer transaction is
      // still open on this connection.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Stored in the master table on creation and passed to the helper as both the identity hash and
   * the legacy hash. Changing it means existing files no longer match.
   */
  private static final String IDENTITY_HASH = "evsatro-photos-35";

  @Override
  public AlbumDao albumDao() {
    if (_albumDao == null) {
      synchronized (this) {
        if (_albumDao == null) _albumDao = new AlbumDaoImpl(this);
      }
    }
    return _albumDao;
  }

  @Override
  public AlbumPhotoDao albumContentDao() {
    if (_albumPhotoDao == null) {
      synchronized (this) {
        if (_albumPhotoDao == null) _albumPhotoDao = new AlbumPhotoDaoImpl(this);
      }
    }
    return _albumPhotoDao;
  }

  @Override
  public FamilyDao familyDao() {
    if (_familyDao == null) {
      synchronized (this) {
        if (_familyDao == null) _familyDao = new FamilyDaoImpl(this);
      }
    }
    return _familyDao;
  }

  @Override
  public TimelineDao timelineDao() {
    if (_timelineDao == null) {
      synchronized (this) {
        if (_timelineDao == null) _timelineDao = new TimelineDaoImpl(this);
      }
    }
    return _timelineDao;
  }

  @Override
  public ItemDao itemDao() {
    if (_itemDao == null) {
      synchronized (this) {
        // ItemDao requests are served by a BucketDaoImpl instance.
        if (_itemDao == null) _itemDao = new BucketDaoImpl(this);
      }
    }
    return _itemDao;
  }

  @Override
  public PhUploadDao phUploadDao() {
    if (_phUploadDao == null) {
      synchronized (this) {
        if (_phUploadDao == null) _phUploadDao = new PhUploadDaoImpl(this);
      }
    }
    return _phUploadDao;
  }

  @Override
  public DeletedPhotoDao deletedPhotoDao() {
    if (_deletedPhotoDao == null) {
      synchronized (this) {
        if (_deletedPhotoDao == null) _deletedPhotoDao = new DeletedPhotoDaoImpl(this);
      }
    }
    return _deletedPhotoDao;
  }
}
