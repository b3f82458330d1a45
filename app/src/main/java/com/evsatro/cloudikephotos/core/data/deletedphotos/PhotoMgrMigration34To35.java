/*
 * Defines the Room migration from schema 34 to 35 and the helper that carries deleted photos over.
 * The migration rebuilds the bucket table with renamed columns and saves deleted entries from the
 * old photo table into mgr_34_35_deleted_photo. It then drops the old photo-related tables and
 * creates the new schema, including fresh, empty album, photo_to_album, family and family_member
 * tables. The deleted-photo copy must run before photo is dropped, since it reads from that table.
 * The duration of the whole step is written to the log.
 */
package com.evsatro.cloudikephotos.core.data.deletedphotos;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.evsatro.logging.Logger2;

public final class PhotoMgrMigration34To35 {

    /**
     * A single shared instance handed out by getMigration, covering only the step from version 34
     * to 35.
     */
    private static final Migration MIGRATION_34_35 = new Migration(34, 35) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            String msgTag = "PhMgr_34_35";
            Logger2.getLogger().log(msgTag, "Beginning migration");
            // Wall-clock milliseconds taken around migrateTables give the duration logged on
            // completion; if migrateTables throws, the finish message is never logged.
            long startTime = System.currentTimeMillis();
            migrateTables(db);
            long time = System.currentTimeMillis() - startTime;
            StringBuilder append = new StringBuilder().append("Migration finished. Took ").append(time);
            Logger2.getLogger().log(msgTag, append.toString());
        }

        private final void migrateTables(SupportSQLiteDatabase db) {
            // The rebuild copies id into bucket_id and enabled into is_enabled. Creating
            // bucket_new, dropping bucket and renaming keeps the table name while changing the
            // column names and making bucket_id the primary key. Copied rows need non-null values
            // and distinct ids, or the insert fails.
            db.execSQL("CREATE TABLE IF NOT EXISTS `bucket_new` (`bucket_id` TEXT NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`bucket_id`))");
            db.execSQL("INSERT INTO bucket_new\n            (bucket_id, path, name, is_enabled, is_exist)\n            SELECT id, path, name, enabled, is_exist FROM bucket\n        ");
            db.execSQL("DROP TABLE bucket");
            db.execSQL("ALTER TABLE bucket_new RENAME TO bucket");

            // Must run before the old photo table is dropped below, because the deleted-photo rows
            // are selected from it.
            createDeletedPhotoTable(db);

            // Dropping and then recreating album, photo_to_album, family and family_member
            // discards their old rows, while address and photo are removed and not recreated.
            db.execSQL("DROP TABLE IF EXISTS `address`");
            db.execSQL("DROP TABLE IF EXISTS `album`");
            db.execSQL("DROP TABLE IF EXISTS `photo`");
            db.execSQL("DROP TABLE IF EXISTS `photo_to_album`");
            db.execSQL("DROP TABLE IF EXISTS `family`");
            db.execSQL("DROP TABLE IF EXISTS `family_member`");
            db.execSQL("CREATE TABLE IF NOT EXISTS `photo_master` (`photo_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_p` INTEGER NOT NULL, `backend_id` TEXT, `user_id` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, `created_orig_at` INTEGER NOT NULL, `description` TEXT, `preview_url` TEXT, `small_url` TEXT, `middle_url` TEXT, `client_created_at` INTEGER, `client_modified_at` INTEGER, `backend_is_exist` INTEGER NOT NULL, `upload_status` TEXT NOT NULL, `is_header` INTEGER NOT NULL, `header_date` TEXT, `header_is_exist` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `photo_attr` (`attr_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `file_path` TEXT, `media_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `size` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `is_bucket_enabled_a` INTEGER NOT NULL)");
            db.execSQL("CREATE  INDEX `index_photo_attr_checksum` ON `photo_attr` (`checksum`)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `local_file` (`file_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `attr_id_f` INTEGER NOT NULL, `local_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `bucket_id_f` TEXT NOT NULL, `taken_at` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `is_bucket_enabled_f` INTEGER NOT NULL, `is_exist` INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `cover_id` TEXT, `album_created_at` INTEGER NOT NULL, `album_updated_at` INTEGER NOT NULL, `album_description` TEXT, `album_description_lower` TEXT, `album_type` TEXT NOT NULL, `photo_count` INTEGER NOT NULL, `first_photo_created_at` INTEGER NOT NULL, `last_photo_created_at` INTEGER NOT NULL, `shared_hash` TEXT, `shared_edit` INTEGER NOT NULL, `shared_link` TEXT, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`album_id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `photo_to_album` (`photo_id_r` TEXT NOT NULL, `album_id_r` TEXT NOT NULL, `is_exist` INTEGER NOT NULL, PRIMARY KEY(`photo_id_r`, `album_id_r`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `upload` (`upload_autoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `photo_id` INTEGER NOT NULL, `operation_id` TEXT, `proxy_upload_id` TEXT, `is_forced` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `progress` REAL NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `family` (`family_id` TEXT NOT NULL, `family_name` TEXT NOT NULL, `family_owner_id` INTEGER NOT NULL, `family_is_opened` INTEGER NOT NULL, `shared_user_id` INTEGER NOT NULL, `family_created_at` INTEGER NOT NULL, `family_updated_at` INTEGER NOT NULL, `family_invite_hash` TEXT, `family_invite_expires_at` INTEGER, PRIMARY KEY(`family_id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `family_member` (`member_id` TEXT NOT NULL, `member_name` TEXT NOT NULL, `member_user_id` INTEGER NOT NULL, `member_family_id` TEXT NOT NULL, `member_role` TEXT NOT NULL, PRIMARY KEY(`member_id`))");
        }
    };


    /**
     * Creates the deleted-photo table keyed by local_path and fills it from the old photo table.
     * It then indexes path, name and size together, the columns findDeletedPhoto filters on.
     */
    private static final void migrateDeletedPhotos(SupportSQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS `");
        String DELETED_PHOTOS_TABLE;
        sb.append(DELETED_PHOTOS_TABLE = "mgr_34_35_deleted_photo");
        sb.append("` (")
                .append("`local_path` TEXT NOT NULL, ")
                .append("`file_name` TEXT NOT NULL, ")
                .append("`file_size` INTEGER NOT NULL, ")
                .append("`backend_id` TEXT NOT NULL, ")
                .append("PRIMARY KEY(`local_path`))");
        db.execSQL(sb.toString());

        // Only rows flagged as deleted (common_is_deleted nonzero) with a non-empty path are
        // copied, and a NULL path also fails the comparison and is skipped. Because local_path is
        // the primary key and every column is NOT NULL, two such rows with the same path, or a row
        // with a NULL name, size or backend id, make the insert fail and the migration throw.
        final String sqlInsert = "INSERT INTO " + DELETED_PHOTOS_TABLE + "\n" +
                "        (local_path, file_name, file_size, backend_id)\n" +
                "        SELECT local_path, local_file_name, local_size, backend_id " +
                "FROM photo\n" + // 'photo' - old table
                "        WHERE common_is_deleted != 0 AND local_path != \"\"\n    ";

        db.execSQL(sqlInsert);

        db.execSQL("CREATE  INDEX `index_mgr_34_35_deleted_photo_" +
                "local_path_file_name_file_size` ON `" + DELETED_PHOTOS_TABLE +
                "` (`local_path`, `file_name`, `file_size`)"
        );
    }

    public static final Migration getMigration() {
        return MIGRATION_34_35;
    }

    /**
     * Public entry point that creates and fills the deleted-photo table; it needs the old photo
     * table to still exist.
     */
    public static final void createDeletedPhotoTable(SupportSQLiteDatabase db) {
        migrateDeletedPhotos(db);
    }
}
