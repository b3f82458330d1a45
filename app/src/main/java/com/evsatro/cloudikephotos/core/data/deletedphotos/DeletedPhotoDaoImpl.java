/*
 * Implements the deleted-photo queries on a Room database, reading cursors by hand. Each read
 * acquires a pooled RoomSQLiteQuery, runs it through DBUtil.query and maps the columns by name. In
 * a finally block it closes the cursor and releases the query back to its pool. The delete reuses
 * one shared compiled statement inside a transaction, and every method first runs Room's guard
 * against blocking calls inside a suspending transaction.
 */
package com.evsatro.cloudikephotos.core.data.deletedphotos;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DeletedPhotoDaoImpl extends DeletedPhotoDao {
    private final RoomDatabase db;
    /**
     * Compiled once per DAO and borrowed on each call through acquire and release, so repeated
     * deleteAll calls reuse the same SQLite statement.
     */
    private final SharedSQLiteStatement deleteStatement;

    public DeletedPhotoDaoImpl(RoomDatabase db) {
        this.db = db;

        deleteStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM mgr_34_35_deleted_photo";
            }
        };
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = deleteStatement.acquire();
        // The finally block ends the transaction, rolling it back unless it was marked successful,
        // before it returns the statement. An exception during execution therefore leaves neither
        // an open transaction nor a borrowed statement.
        db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteStatement.release(stmt);
        }
    }

    @Override
    public DeletedPhoto findDeletedPhoto(String localPath, String fileName, long fileSize) {
        // Matches a row either by exact local path or by the file name and size pair; e.g. a photo
        // moved to a new path with the same name and size still matches.
        final String sql = "SELECT * FROM mgr_34_35_deleted_photo\n" +
                "        WHERE local_path = ?\n" +
                "        OR (file_name = ? AND file_size = ?)\n    ";
        RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 3);
        // A null argument binds SQL NULL, and a comparison with NULL is never true, so a null path
        // can match only through the name-and-size branch.
        if (localPath == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, localPath);
        }
        if (fileName == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, fileName);
        }
        stmt.bindLong(3, fileSize);
        db.assertNotSuspendingTransaction();
        DeletedPhoto photo = null;
        Cursor row = DBUtil.query(db, stmt, false, null);
        try {
            final int colLocalPath = CursorUtil.getColumnIndexOrThrow(row, "local_path");
            final int colFileName = CursorUtil.getColumnIndexOrThrow(row, "file_name");
            final int colFileSize = CursorUtil.getColumnIndexOrThrow(row, "file_size");
            final int colBackendId = CursorUtil.getColumnIndexOrThrow(row, "backend_id");
            // Only the first matching row is mapped; with several matches the result is whichever
            // row SQLite returns first, and with none the method returns null.
            if (row.moveToFirst()) {
                final String localPathTmp = row.getString(colLocalPath);
                final String fileNameTmp = row.getString(colFileName);
                final long fileSizeTmp = row.getLong(colFileSize);
                final String backendIdTmp = row.getString(colBackendId);
                photo = new DeletedPhoto(localPathTmp, fileNameTmp, fileSizeTmp, backendIdTmp);
            }
        } finally {
            row.close();
            stmt.release();
        }
        return photo;
    }

    @Override
    public boolean isEmpty() {
        // NOT EXISTS yields 1 when the table has no rows and 0 otherwise, so a nonzero value means
        // empty.
        final String sql = "SELECT NOT EXISTS (SELECT 1 FROM mgr_34_35_deleted_photo)";
        RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 0);
        db.assertNotSuspendingTransaction();
        boolean result = false;
        Cursor row = DBUtil.query(db, stmt, false, null);
        try {
            if (row.moveToFirst()) {
                final int tmp = row.getInt(0);
                result = tmp != 0;
            }
        } finally {
            row.close();
            stmt.release();
        }
        return result;
    }

    @Override
    public List<DeletedPhoto> getAll() {
        final String sql = "SELECT * FROM mgr_34_35_deleted_photo";
        RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(sql, 0);
        db.assertNotSuspendingTransaction();
        Cursor row = DBUtil.query(db, stmt, false, null);
        try {
            final int colLocalPath = CursorUtil.getColumnIndexOrThrow(row, "local_path");
            final int colFileName = CursorUtil.getColumnIndexOrThrow(row, "file_name");
            final int colFileSize = CursorUtil.getColumnIndexOrThrow(row, "file_size");
            final int colBackendId = CursorUtil.getColumnIndexOrThrow(row, "backend_id");
            // Presized to the cursor's row count. The cursor starts before the first row, so
            // moveToNext visits every row, and an empty table yields an empty list rather than
            // null.
            List<DeletedPhoto> result = new ArrayList<>(row.getCount());
            while (row.moveToNext()) {
                final String localPathTmp = row.getString(colLocalPath);
                final String fileNameTmp = row.getString(colFileName);
                final long fileSizeTmp = row.getLong(colFileSize);
                final String backendIdTmp = row.getString(colBackendId);
                result.add(new DeletedPhoto(localPathTmp, fileNameTmp, fileSizeTmp, backendIdTmp));
            }
            return result;
        } finally {
            row.close();
            stmt.release();
        }
    }
}
