/*
 * Break-in alerts are stored, deleted and bulk-resolved through Room, and read back as a live
 * list. Each suspending write hands a Callable to CoroutinesRoom.execute, which begins a
 * transaction, runs one prepared statement and commits only if nothing throws. The two converter
 * fields serve both directions: the insert binder uses them to turn Date and LockType into column
 * values, and the list reader uses them to turn those values back. The constructor builds the
 * insert, delete and update statements once, so each later call only binds values and runs them.
 */
package app.album.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import converter.DateConverter;
import converter.LockTypeConverter;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import lock.LockType;
import model.BreakInAlert;

/**
 * Room implementation of BreakInAlertDao over the BreakInAlert table (written in the style of the
 * other DAO implementations; AppDatabase_Impl builds it for getBreakInAlertDao).
 */
@SuppressWarnings("unchecked")
public final class BreakInAlertDaoImpl implements BreakInAlertDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<BreakInAlert> __insertionAdapterOfBreakInAlert;

  private final EntityDeletionOrUpdateAdapter<BreakInAlert> __deletionAdapterOfBreakInAlert;

  /**
   * Compiled once and shared between calls. Each resolveNewAlerts call acquires it and hands it
   * back, so concurrent calls never bind the same statement object at the same time.
   */
  private final SharedSQLiteStatement __preparedStmtOfResolveNewAlerts;

  private final DateConverter __dateConverter = new DateConverter();

  private final LockTypeConverter __lockTypeConverter = new LockTypeConverter();

  public BreakInAlertDaoImpl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfBreakInAlert = new EntityInsertionAdapter<BreakInAlert>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an ID of 0 as NULL, so SQLite assigns a fresh row id. OR ABORT means
        // an item whose nonzero ID already exists makes the insert throw, and insertAlert's
        // transaction then rolls back.
        return "INSERT OR ABORT INTO `BreakInAlert` (`ID`,`CreationDate`,`FileName`,`IncorrectPin`,`LockType`,`Resolved`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final BreakInAlert value) {
        // An alert built with ID 0 becomes a new row. One built with ID 7 is written as row 7, or
        // fails if row 7 exists.
        stmt.bindLong(1, value.getId());
        final Long _tmp = __dateConverter.toDbValue(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getPicUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPicUrl());
        }
        stmt.bindLong(4, value.getIncorrectPin());
        final Integer _tmp_1 = __lockTypeConverter.toDbValue(value.getLockType());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // Resolved is stored as 1 or 0. The update at 186 matches on exactly 0, and the reader at
        // 289 treats any nonzero value as true.
        final int _tmp_2 = value.getResolved() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
      }
    };
    this.__deletionAdapterOfBreakInAlert = new EntityDeletionOrUpdateAdapter<BreakInAlert>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `BreakInAlert` WHERE `ID` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final BreakInAlert value) {
        // Only the ID is bound, so the other fields of the passed alert are ignored. An ID with no
        // row deletes nothing and raises no error.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfResolveNewAlerts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows that are already 1 are not touched and not counted. With three alerts, one already
        // resolved, the first call returns 2 and an immediate second call returns 0.
        return "UPDATE BreakInAlert SET Resolved = 1 WHERE Resolved = 0";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    // Empty because both converters are created as fields of this class.
    return Collections.emptyList();
  }

  @Override
  public Object insertAlert(final BreakInAlert item, final Continuation<? super Unit> $completion) {
    // From Java a suspend function takes a Continuation and returns Object. Passing true runs the
    // callable as transactional work, off the caller's thread.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfBreakInAlert.insert(item);
          // If the insert throws, this line is skipped and endTransaction rolls the transaction
          // back.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAlert(final BreakInAlert item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __deletionAdapterOfBreakInAlert.handle(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object resolveNewAlerts(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The statement is acquired outside the transaction. The outer finally then returns it
        // even when beginning or running the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfResolveNewAlerts.acquire();
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfResolveNewAlerts.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * All alerts, newest first, observed on the BreakInAlert table.
   */
  @Override
  public LiveData<List<BreakInAlert>> getAllAlerts() {
    // SQLite sorts NULL below every value, so alerts with no CreationDate come last in this
    // descending order.
    final String _sql = "SELECT * FROM BreakInAlert ORDER BY CreationDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query re-runs whenever BreakInAlert is invalidated. That includes each insert, delete
    // and resolve made through this class.
    return this.db.getInvalidationTracker().createLiveData(new String[] {"BreakInAlert"}, false, new Callable<List<BreakInAlert>>() {
      @Override
      public List<BreakInAlert> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
          final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
          final int _cursorIndexOfIncorrectPin = CursorUtil.getColumnIndexOrThrow(_cursor, "IncorrectPin");
          final int _cursorIndexOfLockType = CursorUtil.getColumnIndexOrThrow(_cursor, "LockType");
          final int _cursorIndexOfResolved = CursorUtil.getColumnIndexOrThrow(_cursor, "Resolved");
          // An empty table yields an empty list, not null.
          final List<BreakInAlert> _result = new ArrayList<BreakInAlert>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            final Date _tmpTimestamp = __dateConverter.fromDbValue(_tmp);
            final String _tmpPicUrl = _cursor.getString(_cursorIndexOfPicUrl);
            final int _tmpIncorrectPin = _cursor.getInt(_cursorIndexOfIncorrectPin);
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLockType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfLockType);
            }
            final LockType _tmpLockType = __lockTypeConverter.fromDbValue(_tmp_1);
            final boolean _tmpResolved = _cursor.getInt(_cursorIndexOfResolved) != 0;
            // The constructor takes the values in the order id, timestamp, file name, incorrect
            // PIN, lock type, resolved. Reordering them silently swaps fields of the same type.
            _result.add(new BreakInAlert(_tmpId, _tmpTimestamp, _tmpPicUrl, _tmpIncorrectPin, _tmpLockType, _tmpResolved));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query is reused on every re-run, so it is released only when the callable is
        // finalized.
        _statement.release();
      }
    });
  }
}
