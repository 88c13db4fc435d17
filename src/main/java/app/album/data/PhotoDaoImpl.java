/*
 * Reads and writes rows of the Photos table in a Room database for the PhotoDao interface, turning
 * each row into a PhotoItem and back. Most writes take a prepared statement with acquire(), bind
 * the method's arguments in placeholder order, run it in a transaction of their own and hand it
 * back with release(). insertPhoto and updatePhoto go through the two entity adapters instead, and
 * moveToAlbum compiles its own statement because its placeholder count varies. Reads that return a
 * PhotoItem walk the cursor by column name, convert dates and cloud status through the two
 * converter fields, and apply the five cloud and progress columns through setters after
 * construction. countAll, countSynced, countUnsynced and getPhotosByAlbumLive wrap their query in
 * LiveData that reruns after changes to Photos, setFileName runs through CoroutinesRoom with a
 * continuation, and the remaining methods run their SQL on the calling thread.
 */
package app.album.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import converter.CloudStatusConverter;
import converter.DateConverter;

import model.CloudStatus;
import model.PhotoItem;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import kotlin.Unit;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Data access for the Photos table behind the PhotoDao interface. What each method does is fixed
 * by the SQL it runs, and the method names do not always match the Photos columns they write, so
 * check the statement a method uses. Fixed statements are built once in the constructor; queries
 * that take arguments are built per call.
 */
public final class PhotoDaoImpl implements PhotoDao {
  /**
   * Every statement, query, transaction and LiveData in this class is built from or run on this
   * database, and the adapters and shared statements are created against it in the constructor, so
   * one instance of this class serves exactly one database.
   */
  private final RoomDatabase database;

  /**
   * Used only by insertPhoto. Its bind() fills the fifteen placeholders from the item's getters,
   * and insertAndReturnId runs the statement and returns the row id of the row it wrote.
   */
  private final EntityInsertionAdapter<PhotoItem> insertAdapter;

  /**
   * Used only by updatePhoto; handle(item) binds the item and runs the UPDATE, finding the row by
   * the item's ID.
   */
  private final EntityDeletionOrUpdateAdapter<PhotoItem> updateAdapter;

  /**
   * Shared by both adapters, which store CreationDate and RealCreationDate as the Long it returns,
   * and by every reader that rebuilds a PhotoItem, which passes the column's Long, or null for a
   * NULL column, back through it.
   */
  private final DateConverter dateConverter = new DateConverter();

  /**
   * Maps CloudStatus to and from the Integer kept in the CloudStatus column. Several SQL strings
   * below compare or set that column with number literals such as 0, 1, 3, 4, 6 and 10, so those
   * literals only match the intended rows while they agree with the integers this converter
   * writes.
   */
  private final CloudStatusConverter cloudStatusConverter = new CloudStatusConverter();

  /**
   * Used only by deletePhoto, which binds its id to the single placeholder.
   */
  private final SharedSQLiteStatement deleteStatement;

  /**
   * Used by clearAllCloudInfo. Its UPDATE has no WHERE clause and no placeholders, so each run
   * touches every row in Photos.
   */
  private final SharedSQLiteStatement resetCloudStatusStatement;

  /**
   * Used by setCloudStatus, not by any progress method: besides clearing progressPercentage and
   * CloudSessionUri, it writes the bound status into CloudStatus.
   */
  private final SharedSQLiteStatement clearProgressStatement;

  /**
   * Used by markUploaded: sets CloudStatus to the literal 0, clears CloudSessionUri and
   * progressPercentage, and writes three bound values into CloudDownloadUrl, USN and MD5Hash.
   */
  private final SharedSQLiteStatement setDownloadInfoStatement;

  /**
   * Used by markDownloaded: sets CloudStatus to 0 and writes USN and MD5Hash, leaving every other
   * column as it was.
   */
  private final SharedSQLiteStatement setUsnMd5Statement;

  /**
   * Used by markSynced: sets CloudStatus to 0 and writes USN, leaving MD5Hash and the other
   * columns as they were.
   */
  private final SharedSQLiteStatement setUsnStatement;

  /**
   * Used by setCloudSessionUri; writes only the CloudSessionUri column of one row.
   */
  private final SharedSQLiteStatement setCloudSessionUriStatement;

  /**
   * Used by setProgress; writes only progressPercentage of one row.
   */
  private final SharedSQLiteStatement setProgressStatement;

  /**
   * Used by setFileName, inside the callable it hands to CoroutinesRoom.
   */
  private final SharedSQLiteStatement setFileNameStatement;

  /**
   * Only builds objects: each createQuery() supplies SQL text that Room compiles when a statement
   * is first needed, so constructing this class runs no SQL. The anonymous classes read
   * dateConverter and cloudStatusConverter, which their field initialisers have already set before
   * this body runs.
   */
  public PhotoDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    this.insertAdapter = new EntityInsertionAdapter<PhotoItem>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns a bound ID of 0 into NULL, so an item whose getId() is 0 is inserted
        // with a NULL ID and any other value is written as given. For example, ID 0 binds NULL,
        // while ID 42 writes 42, and OR REPLACE then removes a row that clashes with it on a
        // unique key instead of failing the insert.
        return "INSERT OR REPLACE INTO `Photos` (`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final PhotoItem entity) {
        // Parameter positions follow the column list in createQuery: 1 ID, 2 CreationDate, 3
        // RealCreationDate, 4 AlbumId, and so on up to 15 OriginalBucketName. Adding a column
        // means changing the list and these indexes together, since a mismatch binds values into
        // the wrong columns without any error.
        statement.bindLong(1, entity.getId());
        final Long _tmp;
        // The Date is converted to a Long first; a null from the converter becomes SQL NULL
        // instead of being unboxed into bindLong, which would throw a NullPointerException.
        _tmp = dateConverter.toDbValue(entity.getCreationDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = dateConverter.toDbValue(entity.getRealCreationDate());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_1);
        }
        // AlbumId is bound with no null branch, unlike the string and boxed columns around it.
        statement.bindLong(4, entity.getAlbumId());
        if (entity.getFileName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFileName());
        }
        if (entity.getOriginalPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOriginalPath());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMimeType());
        }
        final Integer _tmp_2;
        // CloudStatus goes through its converter to an Integer; a null result is stored as NULL,
        // which the status queries below only match through an explicit IS NULL.
        _tmp_2 = cloudStatusConverter.toDbValue(entity.getCloudStatus());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        if (entity.getCloudSessionUri() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCloudSessionUri());
        }
        if (entity.getCloudDownloadUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCloudDownloadUrl());
        }
        // USN and progressPercentage are boxed on the item, so each gets a null check before being
        // unboxed into bindLong.
        if (entity.getUsn() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUsn());
        }
        if (entity.getMd5Hash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMd5Hash());
        }
        if (entity.getProgressPercentage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getProgressPercentage());
        }
        if (entity.getOriginalDisplayName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOriginalDisplayName());
        }
        if (entity.getOriginalBucketName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getOriginalBucketName());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<PhotoItem>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation abort this statement with an exception, which then
        // leaves updatePhoto before setTransactionSuccessful. There are sixteen placeholders: the
        // fifteen columns, then the ID in the WHERE clause.
        return "UPDATE OR ABORT `Photos` SET `ID` = ?,`CreationDate` = ?,`RealCreationDate` = ?,`AlbumId` = ?,`FileName` = ?,`OriginalPath` = ?,`MimeType` = ?,`CloudStatus` = ?,`CloudSessionUri` = ?,`CloudDownloadUrl` = ?,`USN` = ?,`MD5Hash` = ?,`progressPercentage` = ?,`OriginalDisplayName` = ?,`OriginalBucketName` = ? WHERE `ID` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final PhotoItem entity) {
        // Same positions 1 to 15 as the insert adapter's bind(), so the two bodies have to change
        // together.
        statement.bindLong(1, entity.getId());
        final Long _tmp;
        _tmp = dateConverter.toDbValue(entity.getCreationDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = dateConverter.toDbValue(entity.getRealCreationDate());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_1);
        }
        statement.bindLong(4, entity.getAlbumId());
        if (entity.getFileName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFileName());
        }
        if (entity.getOriginalPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOriginalPath());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMimeType());
        }
        final Integer _tmp_2;
        _tmp_2 = cloudStatusConverter.toDbValue(entity.getCloudStatus());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        if (entity.getCloudSessionUri() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCloudSessionUri());
        }
        if (entity.getCloudDownloadUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCloudDownloadUrl());
        }
        if (entity.getUsn() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUsn());
        }
        if (entity.getMd5Hash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMd5Hash());
        }
        if (entity.getProgressPercentage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getProgressPercentage());
        }
        if (entity.getOriginalDisplayName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOriginalDisplayName());
        }
        if (entity.getOriginalBucketName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getOriginalBucketName());
        }
        // The 16th placeholder is the WHERE ID. Both it and position 1 come from entity.getId(),
        // so for an item with ID 42 the statement finds row 42 and writes 42 back into ID, leaving
        // the key unchanged.
        statement.bindLong(16, entity.getId());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Photos WHERE ID = ?";
        return _query;
      }
    };
    this.resetCloudStatusStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row loses its CloudStatus, CloudSessionUri,
        // CloudDownloadUrl, USN and MD5Hash, while FileName, AlbumId, the dates and
        // progressPercentage are kept.
        final String _query = "UPDATE Photos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL";
        return _query;
      }
    };
    this.clearProgressStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the status value and placeholder 2 the row ID.
        final String _query = "UPDATE Photos SET progressPercentage = NULL, CloudSessionUri = NULL, CloudStatus = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setDownloadInfoStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders in order: CloudDownloadUrl, USN, MD5Hash, then ID; markUploaded binds its
        // arguments in exactly that order.
        final String _query = "UPDATE Photos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = ?, USN = ?, MD5Hash = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setUsnMd5Statement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders in order: USN, MD5Hash, then ID.
        final String _query = "UPDATE Photos SET CloudStatus = 0, USN = ?, MD5Hash = ? WHERE ID =?";
        return _query;
      }
    };
    this.setUsnStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders in order: USN, then ID.
        final String _query = "UPDATE Photos SET CloudStatus = 0, USN = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setCloudSessionUriStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET CloudSessionUri = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setProgressStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET progressPercentage = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setFileNameStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders in order: FileName, then ID.
        final String _query = "UPDATE Photos SET FileName=? WHERE ID=?";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list: the two converters this class uses are created in its own fields, so
   * none has to be supplied from elsewhere.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void setCloudSessionUri(final long id, final String name) {
    // Writes name into the CloudSessionUri column of row id, through setCloudSessionUriStatement.
    // FileName is written only by setFileName.
    database.assertNotSuspendingTransaction();
    // While this caller holds the compiled statement, another acquire() gets a freshly compiled
    // one instead of sharing it, so the release() below is what lets later calls reuse it.
    final SupportSQLiteStatement _stmt = setCloudSessionUriStatement.acquire();
    int _argIndex = 1;
    // A null name binds NULL, which clears the column.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    // The ID takes placeholder 2 because it belongs to the WHERE clause, which follows the SET
    // value.
    _stmt.bindLong(_argIndex, id);
    // Binding happens before this try, so release(_stmt) in the outer finally is reached only once
    // binding has finished. setTransactionSuccessful() follows executeUpdateDelete() inside the inner try and is skipped when it throws,
    // while endTransaction() in the inner finally still runs.
    try {
      database.beginTransaction();
      try {
        // The count of changed rows that executeUpdateDelete returns is dropped, so an id with no
        // row finishes quietly with nothing changed.
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      setCloudSessionUriStatement.release(_stmt);
    }
  }

  /**
   * Writes count into progressPercentage of row id through setProgressStatement; a null count
   * binds NULL and clears the column. No other column changes.
   */
  @Override
  public void setProgress(final long id, final Integer count) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setProgressStatement.acquire();
    int _argIndex = 1;
    if (count == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, count);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    // Same order as in setCloudSessionUri.
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      setProgressStatement.release(_stmt);
    }
  }

  /**
   * Writes the first argument, id, into albumId for every row whose ID is in ids. For ids [5, 7]
   * the SQL becomes UPDATE Photos SET albumId = ? WHERE ID in (?,?), with id bound to position 1,
   * 5 to position 2 and 7 to position 3.
   */
  @Override
  public void moveToAlbum(final long id, final List<Long> ids) {
    database.assertNotSuspendingTransaction();
    // The SQL text depends on ids.size(), so the statement is compiled on each call instead of
    // being held in a field like the fixed statements. It is not handed back through release() either.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Photos SET albumId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("  WHERE ID in (");
    // One placeholder is appended per list element; for an empty list nothing goes between the
    // brackets, giving IN ().
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    // The album value takes position 1, so the list elements start at position 2 and _argIndex
    // advances once per element.
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null element binds NULL, which matches no row, because comparing an ID with NULL is
      // never true.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Here assertNotSuspendingTransaction() through setTransactionSuccessful() run without an outer try, because this statement is not taken from a
    // field and so is not returned through release().
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<Integer> countUnsynced() {
    // Rows with no CloudStatus are counted only through the explicit IS NULL, since NULL never
    // equals a number. The set here includes 10, which getIdsToUpload leaves out.
    final String _sql = "SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)";
    // The query has no arguments and is acquired once here; every later call() of the LiveData
    // reruns this same query, which is why call() closes only its cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createLiveData ties the callable to the Photos table: while the LiveData is observed, call()
    // reruns after writes that touch Photos, including those made by the methods of this class.
    // The false means the query is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns one row with a non-NULL number even for an empty table, where it is
          // 0, so the null branches here are not reached in practice.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // _statement is shared by every run of call(), so it goes to release() only when the callable
      // itself is collected, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the first row whose FileName equals name, or null when none does. With several
   * matching rows and no ORDER BY, which one comes first is up to SQLite. A null name binds NULL,
   * and FileName = NULL is never true, so that call always returns null.
   */
  @Override
  public PhotoItem findByFileName(final String name) {
    final String _sql = "SELECT * FROM Photos WHERE FileName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up by name, so the reads below keep working if the table's
      // column order changes; a column missing from the result makes getColumnIndexOrThrow throw
      // before any row is read.
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
      final PhotoItem _result;
      // Only the first row is read; any further matching rows are ignored.
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final Long _tmpCreationDate;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmpCreationDate = null;
        } else {
          _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpDate;
        // A NULL CreationDate reaches the converter as null, and the Date it returns for that is
        // set on the item unchanged.
        _tmpDate = dateConverter.fromDbValue(_tmpCreationDate);
        final Long _tmpRealCreationDate;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmpRealCreationDate = null;
        } else {
          _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpDate_1;
        _tmpDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
        final int _tmpAlbumId;
        // AlbumId is read as an int with no NULL check, while moveToAlbum binds the album value
        // as a long.
        _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpOriginalPath;
        if (_cursor.isNull(_cursorIndexOfOriginalPath)) {
          _tmpOriginalPath = null;
        } else {
          _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final Integer _tmpCloudStatus;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmpCloudStatus = null;
        } else {
          _tmpCloudStatus = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        final CloudStatus _tmpCloudStatus_1;
        _tmpCloudStatus_1 = cloudStatusConverter.fromDbValue(_tmpCloudStatus);
        final String _tmpOriginalDisplayName;
        if (_cursor.isNull(_cursorIndexOfOriginalDisplayName)) {
          _tmpOriginalDisplayName = null;
        } else {
          _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
        }
        final String _tmpOriginalBucketName;
        if (_cursor.isNull(_cursorIndexOfOriginalBucketName)) {
          _tmpOriginalBucketName = null;
        } else {
          _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
        }
        // The constructor takes ten values in its own order, which is not the column order: id,
        // CreationDate, AlbumId, FileName, MimeType, RealCreationDate, OriginalPath, CloudStatus,
        // OriginalDisplayName, OriginalBucketName. The other five columns are applied afterwards
        // through setters.
        _result = new PhotoItem(_tmpID, _tmpDate, _tmpAlbumId, _tmpFileName, _tmpMimeType, _tmpDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName);
        final String _tmpCloudSessionUri;
        if (_cursor.isNull(_cursorIndexOfCloudSessionUri)) {
          _tmpCloudSessionUri = null;
        } else {
          _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        }
        // CloudSessionUri, CloudDownloadUrl, USN, MD5Hash and progressPercentage are applied
        // through setters after construction, each as null when its column is NULL.
        _result.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpCloudDownloadUrl;
        if (_cursor.isNull(_cursorIndexOfCloudDownloadUrl)) {
          _tmpCloudDownloadUrl = null;
        } else {
          _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        }
        _result.setCloudDownloadUrl(_tmpCloudDownloadUrl);
        final Long _tmpUSN;
        if (_cursor.isNull(_cursorIndexOfUSN)) {
          _tmpUSN = null;
        } else {
          _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
        }
        _result.setUsn(_tmpUSN);
        final String _tmpMD5Hash;
        if (_cursor.isNull(_cursorIndexOfMD5Hash)) {
          _tmpMD5Hash = null;
        } else {
          _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
        }
        _result.setMd5Hash(_tmpMD5Hash);
        final Integer _tmpProgressPercentage;
        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
          _tmpProgressPercentage = null;
        } else {
          _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
        }
        _result.setProgressPercentage(_tmpProgressPercentage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released back to Room, on both the return path
      // and the exception path; _statement must not be used after release().
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs setDownloadInfoStatement: name goes into CloudDownloadUrl, albumId into USN, path into
   * MD5Hash, and id selects the row, while CloudStatus becomes 0 and CloudSessionUri and
   * progressPercentage become NULL. A null name or path binds NULL; albumId is a primitive and is
   * always bound as given.
   */
  @Override
  public void markUploaded(final long id, final String name, final long albumId,
      final String path) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setDownloadInfoStatement.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, albumId);
    _argIndex = 3;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    // Same order as in setCloudSessionUri.
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      setDownloadInfoStatement.release(_stmt);
    }
  }

  @Override
  public void markDownloaded(final long id, final long usn, final String md5) {
    // Sets USN, MD5Hash and CloudStatus 0 on row id. Unlike markUploaded, it leaves
    // CloudSessionUri and progressPercentage as they are.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setUsnMd5Statement.acquire();
    int _argIndex = 1;
    // usn is a primitive and is bound as given; a null md5 binds NULL into MD5Hash.
    _stmt.bindLong(_argIndex, usn);
    _argIndex = 2;
    if (md5 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, md5);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    // Same order as in setCloudSessionUri.
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      setUsnMd5Statement.release(_stmt);
    }
  }

  /**
   * Returns the AlbumId of row id, or 0 when there is no such row. An existing row whose AlbumId
   * is 0 gives the same result, so this value alone does not tell a caller whether the row exists;
   * getIdIfExists answers that.
   */
  @Override
  public int getAlbumId(final long id) {
    final String _sql = "SELECT AlbumId FROM Photos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is the only selected column, AlbumId.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts every row, whatever its CloudStatus, so the result is at least as large as countSynced
   * and countUnsynced; it reruns whenever Photos changes while observed.
   */
  @Override
  public LiveData<Integer> countAll() {
    final String _sql = "SELECT COUNT(*) FROM Photos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // As in countUnsynced, COUNT(*) always gives one non-NULL row.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns every row of album albumId whose CloudStatus is not 3, as a new list that is empty,
   * not null, when nothing matches. The query is acquired per call and released in the finally,
   * unlike the LiveData version.
   */
  @Override
  public List<PhotoItem> getPhotosByAlbum(final int albumId) {
    // The IS NULL branch is needed because NULL != 3 yields NULL, not true: rows in album 2 with
    // statuses NULL, 0 and 3 give the first two, and without IS NULL only the row with 0 would be
    // returned.
    final String _sql = "SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
      // getCount() only sizes the list up front; it does not bound the loop, which reads until
      // moveToNext() returns false.
      final List<PhotoItem> _result = new ArrayList<PhotoItem>(_cursor.getCount());
      // moveToNext() starts before the first row, so every row including the first is read; with
      // no ORDER BY, the list order is whatever SQLite returns.
      while(_cursor.moveToNext()) {
        final PhotoItem _item;
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final Long _tmpCreationDate;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmpCreationDate = null;
        } else {
          _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpDate;
        _tmpDate = dateConverter.fromDbValue(_tmpCreationDate);
        final Long _tmpRealCreationDate;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmpRealCreationDate = null;
        } else {
          _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpDate_1;
        _tmpDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
        final int _tmpAlbumId;
        _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpOriginalPath;
        if (_cursor.isNull(_cursorIndexOfOriginalPath)) {
          _tmpOriginalPath = null;
        } else {
          _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final Integer _tmpCloudStatus;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmpCloudStatus = null;
        } else {
          _tmpCloudStatus = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        final CloudStatus _tmpCloudStatus_1;
        _tmpCloudStatus_1 = cloudStatusConverter.fromDbValue(_tmpCloudStatus);
        final String _tmpOriginalDisplayName;
        if (_cursor.isNull(_cursorIndexOfOriginalDisplayName)) {
          _tmpOriginalDisplayName = null;
        } else {
          _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
        }
        final String _tmpOriginalBucketName;
        if (_cursor.isNull(_cursorIndexOfOriginalBucketName)) {
          _tmpOriginalBucketName = null;
        } else {
          _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
        }
        // Same argument order as in findByFileName; keep the two in step if the constructor
        // changes.
        _item = new PhotoItem(_tmpID, _tmpDate, _tmpAlbumId, _tmpFileName, _tmpMimeType, _tmpDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName);
        final String _tmpCloudSessionUri;
        if (_cursor.isNull(_cursorIndexOfCloudSessionUri)) {
          _tmpCloudSessionUri = null;
        } else {
          _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        }
        _item.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpCloudDownloadUrl;
        if (_cursor.isNull(_cursorIndexOfCloudDownloadUrl)) {
          _tmpCloudDownloadUrl = null;
        } else {
          _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        }
        _item.setCloudDownloadUrl(_tmpCloudDownloadUrl);
        final Long _tmpUSN;
        if (_cursor.isNull(_cursorIndexOfUSN)) {
          _tmpUSN = null;
        } else {
          _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
        }
        _item.setUsn(_tmpUSN);
        final String _tmpMD5Hash;
        if (_cursor.isNull(_cursorIndexOfMD5Hash)) {
          _tmpMD5Hash = null;
        } else {
          _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
        }
        _item.setMd5Hash(_tmpMD5Hash);
        final Integer _tmpProgressPercentage;
        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
          _tmpProgressPercentage = null;
        } else {
          _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
        }
        _item.setProgressPercentage(_tmpProgressPercentage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Clears the cloud columns of every row in one statement. Afterwards every row has a NULL
   * CloudStatus, so countUnsynced counts all rows, countSynced counts none, and getIdsToUpload
   * lists every ID.
   */
  @Override
  public void clearAllCloudInfo() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = resetCloudStatusStatement.acquire();
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      resetCloudStatusStatement.release(_stmt);
    }
  }

  /**
   * Writes the converted status into CloudStatus of row id and, through the same statement, sets
   * progressPercentage and CloudSessionUri to NULL. Whatever Integer the converter gives for
   * status is bound, and a null from it stores NULL, which getIdsToUpload and countUnsynced then
   * match.
   */
  @Override
  public void setCloudStatus(final long id, final CloudStatus status) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = clearProgressStatement.acquire();
    int _argIndex = 1;
    final Integer _tmp;
    _tmp = cloudStatusConverter.toDbValue(status);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    // Same order as in setCloudSessionUri.
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      clearProgressStatement.release(_stmt);
    }
  }

  /**
   * Writes all fifteen columns of the row whose ID equals the item's ID, inside one transaction.
   * If the UPDATE OR ABORT throws, setTransactionSuccessful is skipped and endTransaction rolls
   * the transaction back, so no column is half written.
   */
  @Override
  public void updatePhoto(final PhotoItem item) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // This goes through the UPDATE adapter, not the insert one, so an item whose ID has no row
      // leaves the table unchanged. insertPhoto is the method that uses the INSERT OR REPLACE
      // statement.
      updateAdapter.handle(item);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Sets USN to usnNo and CloudStatus to 0 on row id; MD5Hash, CloudDownloadUrl and the other
   * columns stay as they were.
   */
  @Override
  public void markSynced(final long id, final long usnNo) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setUsnStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, usnNo);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    // Same order as in setCloudSessionUri.
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      setUsnStatement.release(_stmt);
    }
  }

  @Override
  public Object setFileName(final long id, final String name,
      final kotlin.coroutines.Continuation<? super Unit> continuation) {
    // This is the only method that writes FileName. It does not call database.assertNotSuspendingTransaction() itself: all
    // work, including binding, happens inside the callable given to CoroutinesRoom.execute with the continuation.
    // The Object returned is whatever CoroutinesRoom.execute returns.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      // CoroutinesRoom.execute receives true as its second argument, asking it to run this
      // callable inside a transaction; the begin and end pair below still brackets the single
      // update within it.
      @Override
      public Unit call() {
        // acquire() sits inside call(), so the statement is taken and released on whatever thread
        // CoroutinesRoom runs the callable on, not on the caller's thread.
        final SupportSQLiteStatement _stmt = setFileNameStatement.acquire();
        int _argIndex = 1;
        // A null name stores NULL in FileName, after which findByFileName can no longer find this
        // row by any name.
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, name);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          database.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            // The return sits after setTransactionSuccessful() inside the inner try, so the finally with endTransaction() still runs
            // before the value leaves.
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          setFileNameStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Reads the row with this ID into a PhotoItem, or returns null when none exists, using the same
   * column mapping and setter order as findByFileName.
   */
  @Override
  public PhotoItem findById(final long id) {
    final String _sql = "SELECT * FROM Photos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
      final PhotoItem _result;
      // A missing ID leaves moveToFirst() false, and the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final Long _tmpCreationDate;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmpCreationDate = null;
        } else {
          _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpDate;
        _tmpDate = dateConverter.fromDbValue(_tmpCreationDate);
        final Long _tmpRealCreationDate;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmpRealCreationDate = null;
        } else {
          _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpDate_1;
        _tmpDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
        final int _tmpAlbumId;
        _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpOriginalPath;
        if (_cursor.isNull(_cursorIndexOfOriginalPath)) {
          _tmpOriginalPath = null;
        } else {
          _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final Integer _tmpCloudStatus;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmpCloudStatus = null;
        } else {
          _tmpCloudStatus = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        final CloudStatus _tmpCloudStatus_1;
        _tmpCloudStatus_1 = cloudStatusConverter.fromDbValue(_tmpCloudStatus);
        final String _tmpOriginalDisplayName;
        if (_cursor.isNull(_cursorIndexOfOriginalDisplayName)) {
          _tmpOriginalDisplayName = null;
        } else {
          _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
        }
        final String _tmpOriginalBucketName;
        if (_cursor.isNull(_cursorIndexOfOriginalBucketName)) {
          _tmpOriginalBucketName = null;
        } else {
          _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
        }
        // Same argument order as in findByFileName.
        _result = new PhotoItem(_tmpID, _tmpDate, _tmpAlbumId, _tmpFileName, _tmpMimeType, _tmpDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName);
        final String _tmpCloudSessionUri;
        if (_cursor.isNull(_cursorIndexOfCloudSessionUri)) {
          _tmpCloudSessionUri = null;
        } else {
          _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        }
        _result.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpCloudDownloadUrl;
        if (_cursor.isNull(_cursorIndexOfCloudDownloadUrl)) {
          _tmpCloudDownloadUrl = null;
        } else {
          _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        }
        _result.setCloudDownloadUrl(_tmpCloudDownloadUrl);
        final Long _tmpUSN;
        if (_cursor.isNull(_cursorIndexOfUSN)) {
          _tmpUSN = null;
        } else {
          _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
        }
        _result.setUsn(_tmpUSN);
        final String _tmpMD5Hash;
        if (_cursor.isNull(_cursorIndexOfMD5Hash)) {
          _tmpMD5Hash = null;
        } else {
          _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
        }
        _result.setMd5Hash(_tmpMD5Hash);
        final Integer _tmpProgressPercentage;
        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
          _tmpProgressPercentage = null;
        } else {
          _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
        }
        _result.setProgressPercentage(_tmpProgressPercentage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts rows whose CloudStatus is 0, the literal that markUploaded, markDownloaded and
   * markSynced write. Rows with a NULL status are not counted, because NULL = 0 is not true, so
   * after clearAllCloudInfo this count is 0.
   */
  @Override
  public LiveData<Integer> countSynced() {
    final String _sql = "SELECT COUNT(*) FROM Photos WHERE CloudStatus = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // As in countUnsynced, COUNT(*) always gives one non-NULL row.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Inserts or replaces item inside its own transaction and returns the row id that
   * insertAndReturnId reports. An item with ID 0 is written with a NULL ID through the nullif in
   * the insert statement; any other ID is written as given.
   */
  @Override
  public long insertPhoto(final PhotoItem item) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      final long _result = insertAdapter.insertAndReturnId(item);
      // setTransactionSuccessful comes after the insert and before the return, so a throwing
      // insert skips it and endTransaction in the finally rolls the insert back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Removes the row with this ID; an ID with no row deletes nothing and raises no error.
   */
  @Override
  public void deletePhoto(final long id) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    // Same order as in setCloudSessionUri.
    try {
      database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      deleteStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PhotoItem>> getPhotosByAlbumLive(final int albumId) {
    // This is the same filter as getPhotosByAlbum, and the two must stay in step for the live
    // list and the one-off list to agree.
    final String _sql = "SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    // The query and its albumId are bound once, before the LiveData exists, so each returned
    // LiveData stays tied to one album; observing another album needs another call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    // The whole Photos table is watched, so a write to any row, in any album, reruns the full
    // query and emits a freshly built list.
    return database.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<List<PhotoItem>>() {
      @Override
      public List<PhotoItem> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
          final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
          final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
          final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
          final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
          final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
          final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
          final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
          final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
          final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
          final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
          // Each run builds a new list of new PhotoItem objects, empty when no row matches, so
          // observers never share items between emissions.
          final List<PhotoItem> _result = new ArrayList<PhotoItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PhotoItem _item_1;
            final long _tmpID;
            _tmpID = _cursor.getLong(_cursorIndexOfID);
            final Long _tmpCreationDate;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmpCreationDate = null;
            } else {
              _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            final Date _tmpDate;
            _tmpDate = dateConverter.fromDbValue(_tmpCreationDate);
            final Long _tmpRealCreationDate;
            if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
              _tmpRealCreationDate = null;
            } else {
              _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
            }
            final Date _tmpDate_1;
            _tmpDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
            final int _tmpAlbumId;
            _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpOriginalPath;
            if (_cursor.isNull(_cursorIndexOfOriginalPath)) {
              _tmpOriginalPath = null;
            } else {
              _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final Integer _tmpCloudStatus;
            if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
              _tmpCloudStatus = null;
            } else {
              _tmpCloudStatus = _cursor.getInt(_cursorIndexOfCloudStatus);
            }
            final CloudStatus _tmpCloudStatus_1;
            _tmpCloudStatus_1 = cloudStatusConverter.fromDbValue(_tmpCloudStatus);
            final String _tmpOriginalDisplayName;
            if (_cursor.isNull(_cursorIndexOfOriginalDisplayName)) {
              _tmpOriginalDisplayName = null;
            } else {
              _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
            }
            final String _tmpOriginalBucketName;
            if (_cursor.isNull(_cursorIndexOfOriginalBucketName)) {
              _tmpOriginalBucketName = null;
            } else {
              _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
            }
            // Same argument order as in findByFileName.
            _item_1 = new PhotoItem(_tmpID, _tmpDate, _tmpAlbumId, _tmpFileName, _tmpMimeType, _tmpDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName);
            final String _tmpCloudSessionUri;
            if (_cursor.isNull(_cursorIndexOfCloudSessionUri)) {
              _tmpCloudSessionUri = null;
            } else {
              _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
            }
            _item_1.setCloudSessionUri(_tmpCloudSessionUri);
            final String _tmpCloudDownloadUrl;
            if (_cursor.isNull(_cursorIndexOfCloudDownloadUrl)) {
              _tmpCloudDownloadUrl = null;
            } else {
              _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
            }
            _item_1.setCloudDownloadUrl(_tmpCloudDownloadUrl);
            final Long _tmpUSN;
            if (_cursor.isNull(_cursorIndexOfUSN)) {
              _tmpUSN = null;
            } else {
              _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
            }
            _item_1.setUsn(_tmpUSN);
            final String _tmpMD5Hash;
            if (_cursor.isNull(_cursorIndexOfMD5Hash)) {
              _tmpMD5Hash = null;
            } else {
              _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
            }
            _item_1.setMd5Hash(_tmpMD5Hash);
            final Integer _tmpProgressPercentage;
            if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
              _tmpProgressPercentage = null;
            } else {
              _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
            }
            _item_1.setProgressPercentage(_tmpProgressPercentage);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns id itself, boxed, when a row with that ID exists, and null when none does: with id 42
   * and row 42 present it returns 42, and with no such row it returns null.
   */
  @Override
  public Long getIdIfExists(final long id) {
    final String _sql = "SELECT ID FROM Photos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        // The NULL branch applies only if a matching row had a NULL ID; a plain miss is handled by
        // moveToFirst() being false.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getIdsToUpload() {
    // This matches statuses 1, 4, 6 and NULL. Status 10 is counted by countUnsynced but is
    // not listed here.
    final String _sql = "SELECT ID FROM Photos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Returns the IDs in the order SQLite yields them, as a list that is empty, not null, when
      // nothing matches.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // A NULL ID would be added to the list as a null element instead of being skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
