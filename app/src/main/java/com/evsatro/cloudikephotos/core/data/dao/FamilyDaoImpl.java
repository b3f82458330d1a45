/*
 * Keeps one family record and its members in a Room database. Entities are bound to SQL parameters
 * on write, and cursor rows are copied back into entities on read. The constructor builds two
 * insertion adapters and three shared delete statements, and the methods reuse these on each call.
 * Single reads take the first row and close the cursor before returning. The two observables rerun
 * their query whenever RxRoom reports a change to the table they watch. clearFamilyAndMembers
 * wraps the base class's two deletes in one outer transaction, so both commit or both roll back.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every write in this class runs between g() and h(), and k() is reached only when the statement
 * returns normally.
 */
public final class FamilyDaoImpl extends FamilyDao {
  /**
   * Every adapter, statement, query and transaction below goes through this database, so they all
   * share its connection and its transaction state.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor. Its insert methods compile the INSERT from createQuery and call
   * bind for each entity before executing.
   */
  private final EntityInsertionAdapter<FamilyEntity> __insertionAdapter__FamilyEntity;

  private final EntityInsertionAdapter<FamilyMemberEntity> __insertionAdapter__FamilyMemberEntity;

  /**
   * A shared statement is compiled once and handed out by acquire. Each user binds its arguments,
   * executes, and must call release in a finally block so the next call can reuse it.
   */
  private final SharedSQLiteStatement deleteMemberStatement;

  private final SharedSQLiteStatement deleteFamilyStatement;

  private final SharedSQLiteStatement deleteAllMembersStatement;

  /**
   * Only builds the adapters and statements; no SQL runs until a method uses them.
   */
  public FamilyDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapter__FamilyEntity = new EntityInsertionAdapter<FamilyEntity>(__db) {
      public String createQuery() {
        // A conflicting row is skipped rather than replaced, so inserting a changed family keeps
        // the stored values; clear the family first to overwrite it.
        return "INSERT OR IGNORE INTO `family` (`family_id`,`family_name`,`family_owner_id`,`family_is_opened`,`shared_user_id`,`family_created_at`,`family_updated_at`,`family_invite_hash`,`family_invite_expires_at`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, FamilyEntity value) {
        // Placeholder numbers start at 1 and follow the column list in createQuery, so reordering
        // either side means changing both.
        if (value.getId() == null) {
          stmt.bindNull(1);
        }
        else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        }
        else {
          stmt.bindString(2, value.getName());
        }
        // Owner id, shared user id and both timestamps are primitives, so they are bound directly
        // and never as NULL.
        stmt.bindLong(3, value.getOwnerId());
        final int _tmp;
        // family_is_opened is stored as 1 or 0, and the readers below map any nonzero value back
        // to true.
        _tmp = (value.isOpened() ? 1 : 0);
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.getSharedUserId());
        stmt.bindLong(6, value.getCreatedAt());
        stmt.bindLong(7, value.getUpdatedAt());
        if (value.getInviteHash() == null) {
          stmt.bindNull(8);
        }
        else {
          stmt.bindString(8, value.getInviteHash());
        }
        // A missing expiry is stored as NULL, and the readers check isNull, so null survives the
        // round trip instead of turning into a number.
        if (value.getInviteExpiresAt() == null) {
          stmt.bindNull(9);
        }
        else {
          // longValue is reached only after the null check, so a missing expiry never unboxes
          // here.
          stmt.bindLong(9, value.getInviteExpiresAt().longValue());
        }
      }
    };
    this.__insertionAdapter__FamilyMemberEntity = new EntityInsertionAdapter<FamilyMemberEntity>(__db) {
      public String createQuery() {
        // As with family, a member with a conflicting key is skipped and keeps its stored name and
        // role.
        return "INSERT OR IGNORE INTO `family_member` (`member_id`,`member_name`,`member_user_id`,`member_family_id`,`member_role`) VALUES (?,?,?,?,?)";
      }

      // member_user_id comes from a primitive, so it is always bound as a number. The four string
      // columns bind NULL when absent.
      public void bind(SupportSQLiteStatement stmt, FamilyMemberEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        }
        else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        }
        else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getUserId());
        if (value.getFamilyId() == null) {
          stmt.bindNull(4);
        }
        else {
          stmt.bindString(4, value.getFamilyId());
        }
        if (value.getRole() == null) {
          stmt.bindNull(5);
        }
        else {
          stmt.bindString(5, value.getRole());
        }
      }
    };
    this.deleteMemberStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // A null memberId binds NULL, which == never matches, so nothing is deleted.
        String _query = "DELETE FROM family_member WHERE member_id == ?";
        return _query;
      }
    };
    // There is no WHERE clause, so this removes every family row, not one chosen family.
    this.deleteFamilyStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "DELETE FROM family";
        return _query;
      }
    };
    // Removes members of every family at once, whatever their member_family_id.
    this.deleteAllMembersStatement = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "DELETE FROM family_member";
        return _query;
      }
    };
  }

  @Override
  public void insertFamily(final FamilyEntity family) {
    // Room rejects this call on the main thread unless the database was built to allow it.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
      // back.
      __insertionAdapter__FamilyEntity.insert(family);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMembers(final List<FamilyMemberEntity> members) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure partway rolls back the members
      // already inserted. An empty list writes nothing but still opens and commits.
      __insertionAdapter__FamilyMemberEntity.insert((Iterable<FamilyMemberEntity>) members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearFamilyAndMembers() {
    // Both deletes from the base method run inside this bracket. k() is reached only if neither
    // throws, and h() always runs.
    __db.beginTransaction();
    try {
      // The base method logs, then calls this class's deleteFamily and deleteAllMembers. Each
      // opens its own transaction nested in this one and runs its own main-thread check. Their
      // work becomes permanent only when this outer transaction ends successfully.
      super.clearFamilyAndMembers();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMember(final String memberId) {
    __db.assertNotMainThread();
    // acquire hands out the shared compiled statement. The binding below overwrites whatever a
    // previous caller left on it.
    final SupportSQLiteStatement _stmt = deleteMemberStatement.acquire();
    if (memberId == null) {
      _stmt.bindNull(1);
    }
    else {
      _stmt.bindString(1, memberId);
    }
    __db.beginTransaction();
    try {
      // The affected row count is discarded, so callers cannot tell whether the member existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the statement for reuse even when execution throws.
      deleteMemberStatement.release(_stmt);
    }
  }

  @Override
  public void deleteFamily() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteFamilyStatement.acquire();
    __db.beginTransaction();
    try {
      // When this is called alone it commits at once. Inside clearFamilyAndMembers it waits for
      // the outer transaction, and it is undone if deleteAllMembers then throws.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteFamilyStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAllMembers() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteAllMembersStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      deleteAllMembersStatement.release(_stmt);
    }
  }

  /**
   * Reads only the first row and returns null when the table is empty.
   */
  @Override
  public FamilyEntity getFamily() {
    // The query has no ORDER BY, so if the table ever holds several rows, SQLite decides which one
    // comes first.
    final String _sql = "SELECT * FROM family";
    // The argument count is 0 because the SQL has no placeholders. The query object is pooled,
    // which is why it is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the named column is absent from the result, so a renamed column
      // fails here rather than yielding wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
      final int _cursorIndexOfIsOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
      final int _cursorIndexOfSharedUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
      final int _cursorIndexOfInviteHash = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
      final int _cursorIndexOfInviteExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
      final FamilyEntity _result;
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpOwnerId;
        _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
        final boolean _tmpIsOpened;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
        _tmpIsOpened = _tmp != 0;
        final long _tmpSharedUserId;
        _tmpSharedUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        final String _tmpInviteHash;
        // getString already gives null for a NULL invite hash, so unlike the expiry this field
        // needs no isNull check.
        _tmpInviteHash = _cursor.getString(_cursorIndexOfInviteHash);
        final Long _tmpInviteExpiresAt;
        // The isNull check keeps a stored NULL as null. Reading with getLong alone would give a
        // number.
        if (_cursor.isNull(_cursorIndexOfInviteExpiresAt)) {
          _tmpInviteExpiresAt = null;
        }
        else {
          _tmpInviteExpiresAt = _cursor.getLong(_cursorIndexOfInviteExpiresAt);
        }
        _result = new FamilyEntity(_tmpId,_tmpName,_tmpOwnerId,_tmpIsOpened,_tmpSharedUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpInviteHash,_tmpInviteExpiresAt);
      }
      else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are freed here, even when reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Emits every family row as a list, or an empty list when there are none. The statement is
   * created once and released in finalize, so each re-run of call() reuses it.
   */
  @Override
  public Observable<List<FamilyEntity>> observeFamilies() {
    final String _sql = "SELECT * FROM family";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // With inTransaction false and only "family" in the table list, a write through insertFamily,
    // deleteFamily or clearFamilyAndMembers triggers a fresh emission. Member writes do not.
    return RxRoom.createObservable(__db,false,new String[]{"family"},new Callable<List<FamilyEntity>>() {
      @Override
      public List<FamilyEntity> call() throws Exception {
        // No arguments are bound, so reusing the same query object on every rerun gives the same
        // SQL each time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "family_name");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "family_owner_id");
          final int _cursorIndexOfIsOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "family_is_opened");
          final int _cursorIndexOfSharedUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_user_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_updated_at");
          final int _cursorIndexOfInviteHash = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_hash");
          final int _cursorIndexOfInviteExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "family_invite_expires_at");
          // getCount sizes the list up front, so adding each row never has to grow it.
          final List<FamilyEntity> _result = new ArrayList<FamilyEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FamilyEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpOwnerId;
            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
            final boolean _tmpIsOpened;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpened);
            _tmpIsOpened = _tmp != 0;
            final long _tmpSharedUserId;
            _tmpSharedUserId = _cursor.getLong(_cursorIndexOfSharedUserId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpInviteHash;
            _tmpInviteHash = _cursor.getString(_cursorIndexOfInviteHash);
            final Long _tmpInviteExpiresAt;
            if (_cursor.isNull(_cursorIndexOfInviteExpiresAt)) {
              _tmpInviteExpiresAt = null;
            }
            else {
              _tmpInviteExpiresAt = _cursor.getLong(_cursorIndexOfInviteExpiresAt);
            }
            _item = new FamilyEntity(_tmpId,_tmpName,_tmpOwnerId,_tmpIsOpened,_tmpSharedUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpInviteHash,_tmpInviteExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query object has to outlive this run, because the
          // next invalidation calls call() again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back to Room only when this Callable is finalized, not when a
        // subscriber disposes.
        _statement.release();
      }
    });
  }

  @Override
  public Observable<List<FamilyMemberEntity>> observeMembers() {
    final String _sql = "SELECT * FROM family_member";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits members of all families together, unfiltered. The statement is released only in
    // finalize.
    return RxRoom.createObservable(__db,false,new String[]{"family_member"},new Callable<List<FamilyMemberEntity>>() {
      @Override
      public List<FamilyMemberEntity> call() throws Exception {
        // Reruns whenever family_member changes, for example after insertMembers, deleteMember or
        // deleteAllMembers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "member_name");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_user_id");
          final int _cursorIndexOfFamilyId = CursorUtil.getColumnIndexOrThrow(_cursor, "member_family_id");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "member_role");
          // The list follows the cursor order, and the query sets no ORDER BY.
          final List<FamilyMemberEntity> _result = new ArrayList<FamilyMemberEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FamilyMemberEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpFamilyId;
            // The family id is copied as stored. Nothing here checks that it matches the row
            // returned by getFamily.
            _tmpFamilyId = _cursor.getString(_cursorIndexOfFamilyId);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            // Each row becomes a new entity, so every emission is a fresh list of fresh objects.
            _item = new FamilyMemberEntity(_tmpId,_tmpName,_tmpUserId,_tmpFamilyId,_tmpRole);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As with observeFamilies, finalization of the Callable is the only place this query is
        // released.
        _statement.release();
      }
    });
  }
}
