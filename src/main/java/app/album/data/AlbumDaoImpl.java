/*
 * Stores and reads album rows in a SQLite database through Room, and builds album lists that carry
 * each album's newest photo and newest video. Writes go through an insert adapter, an update
 * adapter and a set of reusable compiled statements, and each write runs in its own transaction.
 * Most writes block the caller's thread, while setAlbumSort and clearAlbumPassword suspend through
 * CoroutinesRoom. Single-row reads map a cursor into an Album by column name. The three list
 * methods return LiveData whose query reruns when Photos, Videos or Albums change: each run scans
 * the albums once to collect newest photo and video IDs, loads those items with loadPhotos and
 * loadVideos, then scans again to pair every album with them.
 */
package app.album.data;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import converter.CloudStatusConverter;
import converter.DateConverter;
import converter.SortFieldConverter;
import converter.SortOrderConverter;

import model.Album;
import model.AlbumEntry;
import model.CloudStatus;
import model.MediaSortField;
import model.PhotoItem;
import model.SortOrder;
import model.VideoItem;

/**
 * Implements AlbumDao over the one RoomDatabase passed to the constructor. Every adapter and
 * shared statement is built in the constructor against that database, and every query below runs
 * on it, so one instance serves one database.
 */
@SuppressWarnings("unchecked")
public final class AlbumDaoImpl implements AlbumDao {
  /**
   * The database that every query and statement runs on. It also supplies the transaction calls
   * and the invalidation tracker that drives the LiveData methods.
   */
  private final RoomDatabase db;

  /**
   * Used by insertAlbum: inserts or replaces an album and returns its row ID.
   */
  private final EntityInsertionAdapter<Album> __insertionAdapterOfAlbum;

  /**
   * Used by update. It writes every column of the row whose ID equals the album's id, and it binds
   * that id both as the new ID value and in the WHERE clause. UPDATE OR ABORT stops the statement
   * and undoes its change on a constraint conflict instead of replacing another row.
   */
  private final EntityDeletionOrUpdateAdapter<Album> __updateAdapterOfAlbum;

  /**
   * Each SharedSQLiteStatement below holds one fixed SQL string and hands a compiled statement out
   * through acquire. Callers bind fresh arguments on every use and call release in a finally block
   * so the statement can be handed out again. This one deletes an Albums row by ID for
   * deleteAlbum.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePhotoById;

  /**
   * Used by deleteByUuid. It removes the albums whose AlbumUUID equals the bound string.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlbumByUuid;

  /**
   * Used by clearAllCloudInfo. The statement has no WHERE clause, so it blanks CloudStatus and USN
   * on every album row. The uppercase table name reaches the Albums table because SQLite matches
   * table names without regard to case.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllAlbums;

  /**
   * Used by renameAlbum. The new name goes into the Album column, which is the column the insert
   * adapter fills from the album's name.
   */
  private final SharedSQLiteStatement __preparedStmtOfRenameAlbum;

  /**
   * Used by setAlbumSort. Both sort columns change together in one statement, so a reader never
   * sees the new field with the old order.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAlbumSort;

  /**
   * One field serves both a blocking caller and a suspending caller; each of them acquires and
   * releases the statement around its own transaction.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetPhotoAlbum;

  /**
   * Used by assignPassword. The value is bound as a blob, which matches how the insert and update
   * adapters store AlbumHashedPassword.
   */
  private final SharedSQLiteStatement __preparedStmtOfAssignPasswordAlbum;

  /**
   * Used by setAlbumCloudStatus. The status passes through the cloud status converter before it is
   * bound.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAlbumStatus;

  /**
   * Used by markAlbumSynced. It sets CloudStatus to the literal value 0 and writes the given USN
   * on one album, chosen by ID.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePhotoAlbum;

  /**
   * The four converters translate between model values and column values: a Date to and from a
   * Long, and CloudStatus, MediaSortField and SortOrder each to and from an Integer. Wherever
   * toDbValue gives null, the code binds SQL NULL. A NULL column is handed to fromDbValue as null.
   */
  private final DateConverter __dateConverter = new DateConverter();

  private final CloudStatusConverter __cloudStatusConverter = new CloudStatusConverter();

  private final SortFieldConverter __sortFieldConverter = new SortFieldConverter();

  private final SortOrderConverter __sortOrderConverter = new SortOrderConverter();

  /**
   * Builds every adapter and shared statement up front against __db. Each one supplies its SQL
   * through createQuery, and the methods below only acquire, bind and execute them.
   */
  public AlbumDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfAlbum = new EntityInsertionAdapter<Album>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE deletes any existing row that would break a uniqueness constraint
        // before it inserts, so inserting an album that clashes with a stored one overwrites that
        // row. nullif(?, 0) turns an id of 0 into NULL in the ID column and leaves every other id
        // unchanged.
        return "INSERT OR REPLACE INTO `Albums` (`ID`,`AlbumUUID`,`IsMainAlbum`,`mediaCount`,`Album`,`AlbumHashedPassword`,`mostRecentPicIdInAlbum`,`mostRecentVidIdInAlbum`,`CreationDate`,`USN`,`CloudStatus`,`SortField`,`SortOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Album value) {
        // Parameter positions 1 to 13 follow the column list in createQuery one to one. Reordering
        // either side without the other would store values in the wrong columns.
        stmt.bindLong(1, value.getId());
        if (value.getAlbumUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAlbumUuid());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0. The readers below treat any nonzero value as true.
        _tmp = value.isMainAlbum() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getMediaCount());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getHashedPassword() == null) {
          stmt.bindNull(6);
        } else {
          // The password hash is stored as raw bytes in a blob, or NULL when the album has none.
          stmt.bindBlob(6, value.getHashedPassword());
        }
        if (value.getMostRecentPicId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getMostRecentPicId());
        }
        if (value.getMostRecentVidId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMostRecentVidId());
        }
        // The date's column value comes from the converter. When the converter gives null, NULL is
        // bound; otherwise its Long is bound.
        final Long _tmp_1 = __dateConverter.toDbValue(value.getCreationDate());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        if (value.getUsn() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getUsn());
        }
        // Cloud status, sort field and sort order follow the same rule as the date. Each one is
        // stored as the converter's Integer, or as NULL when the converter returns null.
        final Integer _tmp_2 = __cloudStatusConverter.toDbValue(value.getCloudStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        final Integer _tmp_3 = __sortFieldConverter.toDbValue(value.getSortField());
        if (_tmp_3 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_3);
        }
        final Integer _tmp_4 = __sortOrderConverter.toDbValue(value.getSortOrder());
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
      }
    };
    this.__updateAdapterOfAlbum = new EntityDeletionOrUpdateAdapter<Album>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `Albums` SET `ID` = ?,`AlbumUUID` = ?,`IsMainAlbum` = ?,`mediaCount` = ?,`Album` = ?,`AlbumHashedPassword` = ?,`mostRecentPicIdInAlbum` = ?,`mostRecentVidIdInAlbum` = ?,`CreationDate` = ?,`USN` = ?,`CloudStatus` = ?,`SortField` = ?,`SortOrder` = ? WHERE `ID` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Album value) {
        // Position 1 sets ID to the album's own id, so this adapter always writes back the same ID
        // value it matches on. Position 14 selects the row.
        stmt.bindLong(1, value.getId());
        if (value.getAlbumUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAlbumUuid());
        }
        final int _tmp;
        _tmp = value.isMainAlbum() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getMediaCount());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getHashedPassword() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getHashedPassword());
        }
        if (value.getMostRecentPicId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getMostRecentPicId());
        }
        if (value.getMostRecentVidId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMostRecentVidId());
        }
        final Long _tmp_1 = __dateConverter.toDbValue(value.getCreationDate());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        if (value.getUsn() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getUsn());
        }
        final Integer _tmp_2 = __cloudStatusConverter.toDbValue(value.getCloudStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        final Integer _tmp_3 = __sortFieldConverter.toDbValue(value.getSortField());
        if (_tmp_3 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_3);
        }
        final Integer _tmp_4 = __sortOrderConverter.toDbValue(value.getSortOrder());
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
        // Binds the WHERE clause. If no row has this ID, the statement changes nothing and reports
        // no error.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfDeletePhotoById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Albums WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlbumByUuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Albums WHERE AlbumUUID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllAlbums = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ALBUMS SET CloudStatus = NULL, USN = NULL";
        return _query;
      }
    };
    this.__preparedStmtOfRenameAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET Album = ?  WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAlbumSort = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET SortField = ?, SortOrder = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetPhotoAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Shared by removePassword and clearAlbumPassword. Both clear the stored password hash for
        // one album.
        final String _query = "UPDATE Albums SET AlbumHashedPassword = null WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAssignPasswordAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET AlbumHashedPassword = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAlbumStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET CloudStatus = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePhotoAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The 0 is part of the SQL text, not a bound parameter, so markAlbumSynced binds only the
        // USN and the ID.
        final String _query = "UPDATE Albums SET CloudStatus = 0, USN = ? WHERE ID = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the shared immutable empty list from Collections, so any attempt to add to it throws
   * UnsupportedOperationException.
   */
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }

  /**
   * Callback that RelationUtil uses when loadPhotos splits a large key set. It loads one chunk
   * through loadPhotos and returns Unit, because the callback has a Kotlin Unit-returning function
   * type.
   */
  private Unit __fetchRelationshipPhotos(
      final LongSparseArray<ArrayList<PhotoItem>> _map) {
    loadPhotos(_map);
    return Unit.INSTANCE;
  }

  /**
   * Chunk callback for loadVideos. It works the same way as __fetchRelationshipPhotos, but for the
   * video map.
   */
  private Unit __fetchRelationshipVideos(
      final LongSparseArray<ArrayList<VideoItem>> _map) {
    loadVideos(_map);
    return Unit.INSTANCE;
  }

  /**
   * Fills the lists in _map, whose keys are photo IDs, with the matching Photos rows. Callers put
   * one empty list under each key first, and a key with no matching row keeps its empty list.
   * Nothing is returned: results arrive only by adding to those lists, which the caller still
   * holds.
   */
  private void loadPhotos(final LongSparseArray<ArrayList<PhotoItem>> _map) {
    // No keys means there is nothing to query, so the method leaves at once without touching the
    // database.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for a single query: load them in chunks
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each chunk handed back to __fetchRelationshipPhotos is small enough to take the direct
      // path below. The recursion therefore ends after one level.
      RelationUtil.recursiveFetchLongSparseArray(_map, true,
        (map) -> __fetchRelationshipPhotos(map));
      return;
    }
    // Builds one placeholder per key. For three keys the SQL ends with IN (?,?,?), and the keys
    // are bound at positions 1, 2 and 3 in ascending key order, the order keyAt returns them in.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName` FROM `Photos` WHERE `ID` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // No transaction is opened here. When the list methods call this, the query runs inside their
    // transaction and sees the same database state as their album rows.
    final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
    try {
      // The key column is found by name. If the result had no ID column, the method would return
      // and leave every list as the caller created it.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ID");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The remaining indexes are fixed positions in the SELECT list above, from 0 for ID to 14
      // for OriginalBucketName. Adding, removing or moving a column in that SQL means shifting
      // these numbers to match.
      final int _cursorIndexOfID = 0;
      final int _cursorIndexOfCreationDate = 1;
      final int _cursorIndexOfRealCreationDate = 2;
      final int _cursorIndexOfAlbumId = 3;
      final int _cursorIndexOfFileName = 4;
      final int _cursorIndexOfOriginalPath = 5;
      final int _cursorIndexOfMimeType = 6;
      final int _cursorIndexOfCloudStatus = 7;
      final int _cursorIndexOfCloudSessionUri = 8;
      final int _cursorIndexOfCloudDownloadUrl = 9;
      final int _cursorIndexOfUsn = 10;
      final int _cursorIndexOfMD5Hash = 11;
      final int _cursorIndexOfProgressPercentage = 12;
      final int _cursorIndexOfOriginalDisplayName = 13;
      final int _cursorIndexOfOriginalBucketName = 14;
      while(_cursor.moveToNext()) {
        // Finds the caller's list for this row's ID. The query asks only for keys in the map, and
        // the null check skips any row that still has no list.
        final ArrayList<PhotoItem> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfID);
          final Long _tmp;
          // Each nullable column is tested with isNull before it is read. That way a NULL reaches
          // the converter or setter as null, instead of as the number a primitive getter would
          // return.
          if (_cursor.isNull(_cursorIndexOfCreationDate)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
          }
          final Date _tmpCreationDate = __dateConverter.fromDbValue(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
          }
          final Date _tmpRealCreationDate = __dateConverter.fromDbValue(_tmp_1);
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
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
          }
          final CloudStatus _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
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
          final PhotoItem _item_1;
          // The constructor takes ten values in its own order, which differs from the column
          // order: RealCreationDate comes after MimeType, with OriginalPath after it. The five
          // remaining columns, from CloudSessionUri to progressPercentage, are applied afterwards
          // through setters.
          _item_1 = new PhotoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName);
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
          final Long _tmpUsn;
          if (_cursor.isNull(_cursorIndexOfUsn)) {
            _tmpUsn = null;
          } else {
            _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
          }
          _item_1.setUsn(_tmpUsn);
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
          // Adds the item to the list that the caller's map holds, so the caller sees it without
          // any return value.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Follows the same steps as loadPhotos, but on the Videos table. The map's keys are video IDs,
   * and chunking goes through __fetchRelationshipVideos.
   */
  private void loadVideos(final LongSparseArray<ArrayList<VideoItem>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for a single query: load them in chunks
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchLongSparseArray(_map, true,
        (map) -> __fetchRelationshipVideos(map));
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // VideoLength comes first in this SELECT list. Every fixed index below is therefore one higher
    // than its counterpart in loadPhotos, with ID at 1 and OriginalBucketName at 15.
    _stringBuilder.append("SELECT `VideoLength`,`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName` FROM `Videos` WHERE `ID` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ID");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfVideoLength = 0;
      final int _cursorIndexOfID = 1;
      final int _cursorIndexOfCreationDate = 2;
      final int _cursorIndexOfRealCreationDate = 3;
      final int _cursorIndexOfAlbumId = 4;
      final int _cursorIndexOfFileName = 5;
      final int _cursorIndexOfOriginalPath = 6;
      final int _cursorIndexOfMimeType = 7;
      final int _cursorIndexOfCloudStatus = 8;
      final int _cursorIndexOfCloudSessionUri = 9;
      final int _cursorIndexOfCloudDownloadUrl = 10;
      final int _cursorIndexOfUsn = 11;
      final int _cursorIndexOfMD5Hash = 12;
      final int _cursorIndexOfProgressPercentage = 13;
      final int _cursorIndexOfOriginalDisplayName = 14;
      final int _cursorIndexOfOriginalBucketName = 15;
      while(_cursor.moveToNext()) {
        final ArrayList<VideoItem> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          final long _tmpLength;
          // VideoLength is read as a primitive long and passed as the last constructor argument.
          _tmpLength = _cursor.getLong(_cursorIndexOfVideoLength);
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfID);
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreationDate)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
          }
          final Date _tmpCreationDate = __dateConverter.fromDbValue(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
          }
          final Date _tmpRealCreationDate = __dateConverter.fromDbValue(_tmp_1);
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
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
          }
          final CloudStatus _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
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
          final VideoItem _item_1;
          // The constructor takes eleven values: the same ten that PhotoItem takes, in the same
          // order, plus the length. The same five columns are then set through setters.
          _item_1 = new VideoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName,_tmpLength);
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
          final Long _tmpUsn;
          if (_cursor.isNull(_cursorIndexOfUsn)) {
            _tmpUsn = null;
          } else {
            _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
          }
          _item_1.setUsn(_tmpUsn);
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
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Writes every column of the album's row in one transaction. If no row has the album's id,
   * nothing changes and no error is raised.
   */
  @Override
  public void update(final Album album) {
    // Room's check that this blocking call is not being made from within a suspending transaction.
    this.db.assertNotSuspendingTransaction();
    // The pattern is begin, setTransactionSuccessful, then end in finally. If handle throws,
    // endTransaction runs without the success mark and the change is rolled back.
    this.db.beginTransaction();
    try {
      this.__updateAdapterOfAlbum.handle(album);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Binds photoId as the album ID in the DELETE on Albums, so the album row with that ID is
   * removed.
   */
  @Override
  public void deleteAlbum(final long photoId) {
    this.db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins. The outer finally
    // releases it even when the delete or the transaction throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeletePhotoById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, photoId);
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeletePhotoById.release(_stmt);
    }
  }

  /**
   * A null name binds NULL, and AlbumUUID = NULL is never true in SQL. deleteByUuid(null)
   * therefore deletes no rows.
   */
  @Override
  public void deleteByUuid(final String name) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAlbumByUuid.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteAlbumByUuid.release(_stmt);
    }
  }

  /**
   * Resets cloud bookkeeping on every album at once. Afterwards getIdsToUpload returns every album
   * ID, because every CloudStatus is NULL. Albums that the list methods hid because their
   * CloudStatus was 3 show up in those lists again.
   */
  @Override
  public void clearAllCloudInfo() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearAllAlbums.acquire();
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfClearAllAlbums.release(_stmt);
    }
  }

  /**
   * Blocking counterpart of clearAlbumPassword. Both run the same statement, but this one runs on
   * the caller's thread after the suspending-transaction check.
   */
  @Override
  public void removePassword(final int albumId) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfResetPhotoAlbum.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, albumId);
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfResetPhotoAlbum.release(_stmt);
    }
  }

  /**
   * Binds usn at position 1 and uidToDelete at position 2, matching USN = ? WHERE ID = ?, so
   * uidToDelete is the album's ID. For example, markAlbumSynced(7, 42) leaves album 7 with
   * CloudStatus 0 and USN 42.
   */
  @Override
  public void markAlbumSynced(final long uidToDelete, final long usn) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdatePhotoAlbum.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, usn);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, uidToDelete);
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdatePhotoAlbum.release(_stmt);
    }
  }

  /**
   * The name goes to position 1 and the ID to position 2. A null newName binds NULL, which clears
   * the stored name rather than leaving it as it was.
   */
  @Override
  public void renameAlbum(final int albumId, final String newName) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfRenameAlbum.acquire();
    int _argIndex = 1;
    if (newName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newName);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, albumId);
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfRenameAlbum.release(_stmt);
    }
  }

  /**
   * A suspending method. CoroutinesRoom.execute runs the callable on the database's transaction
   * executor because the flag is true, or runs it in place when the caller is already in a
   * transaction. The Object result is Unit or the coroutine suspension marker, as for any
   * suspending function called from Java.
   */
  @Override
  public Object setAlbumSort(final int albumId, final MediaSortField sortField,
      final SortOrder sortDirection, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAlbumSort.acquire();
        int _argIndex = 1;
        // Each enum passes through its converter, and a null converter result is stored as NULL.
        // The positions are 1 for the field, 2 for the order and 3 for the album ID.
        final Integer _tmp = __sortFieldConverter.toDbValue(sortField);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 2;
        final Integer _tmp_1 = __sortOrderConverter.toDbValue(sortDirection);
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp_1);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, albumId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            // Returning inside the try still runs both finally blocks: the transaction ends
            // committed, and then the statement is released.
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateAlbumSort.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Writes the given bytes to AlbumHashedPassword exactly as passed; no hashing happens here. A
   * null array stores NULL, which leaves the album in the same state that removePassword produces.
   */
  @Override
  public void assignPassword(final int albumId, final byte[] password) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfAssignPasswordAlbum.acquire();
    int _argIndex = 1;
    if (password == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, password);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, albumId);
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfAssignPasswordAlbum.release(_stmt);
    }
  }

  /**
   * Suspending variant of removePassword. It uses the same shared statement and runs through
   * CoroutinesRoom with the same transaction flag as setAlbumSort.
   */
  @Override
  public Object clearAlbumPassword(final int albumId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetPhotoAlbum.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, albumId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfResetPhotoAlbum.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the ID from the first matching row, or 0 when no row matches. A null albumUuid binds
   * NULL, which never equals anything in SQL, so getIdByUuid(null) also returns 0.
   */
  @Override
  public int getIdByUuid(final String albumUuid) {
    final String _sql = "SELECT ID FROM Albums WHERE AlbumUUID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumUuid);
    }
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Closes the cursor first, then returns the query object to Room's pool; the object is not
      // used after release.
      _statement.release();
    }
  }

  /**
   * The lowercase albumUUID in the SQL names the AlbumUUID column, because SQLite column names
   * ignore case. The method returns null both when no row has the ID and when that row's UUID is
   * NULL.
   */
  @Override
  public String getUuidById(final long id) {
    final String _sql = "SELECT albumUUID FROM Albums WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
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
   * Maps every column of the first matching row into a new Album, ignores any further matches, and
   * returns null when nothing matches. Column positions are looked up by name, so the table's
   * column order does not matter, but a missing column makes getColumnIndexOrThrow throw
   * IllegalArgumentException.
   */
  @Override
  public Album findByUuid(final String albumName) {
    final String _sql = "SELECT * FROM Albums WHERE AlbumUUID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumName);
    }
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfAlbumUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
      final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
      final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
      final int _cursorIndexOfMostRecentPicId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
      final int _cursorIndexOfMostRecentVidId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
      final Album _result;
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfID);
        final String _tmpAlbumUuid;
        if (_cursor.isNull(_cursorIndexOfAlbumUuid)) {
          _tmpAlbumUuid = null;
        } else {
          _tmpAlbumUuid = _cursor.getString(_cursorIndexOfAlbumUuid);
        }
        final boolean _tmpIsMainAlbum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
        // Any nonzero IsMainAlbum reads as true, so 1, 2 and -1 all come back as a main album.
        _tmpIsMainAlbum = _tmp != 0;
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final byte[] _tmpHashedPassword;
        if (_cursor.isNull(_cursorIndexOfHashedPassword)) {
          _tmpHashedPassword = null;
        } else {
          // A NULL hash comes back as a null array, which is how an album reads after
          // removePassword or clearAlbumPassword.
          _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
        }
        final Integer _tmpMostRecentPicId;
        if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
          _tmpMostRecentPicId = null;
        } else {
          // The most-recent IDs are read here as Integer values, while the list methods read the
          // same columns as long keys for loadPhotos and loadVideos.
          _tmpMostRecentPicId = _cursor.getInt(_cursorIndexOfMostRecentPicId);
        }
        final Integer _tmpMostRecentVidId;
        if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
          _tmpMostRecentVidId = null;
        } else {
          _tmpMostRecentVidId = _cursor.getInt(_cursorIndexOfMostRecentVidId);
        }
        final Date _tmpCreationDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        _tmpCreationDate = __dateConverter.fromDbValue(_tmp_1);
        final Long _tmpUsn;
        if (_cursor.isNull(_cursorIndexOfUsn)) {
          _tmpUsn = null;
        } else {
          _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        }
        final CloudStatus _tmpCloudStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
        final MediaSortField _tmpSortField;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfSortField)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
        }
        _tmpSortField = __sortFieldConverter.fromDbValue(_tmp_3);
        final SortOrder _tmpSortOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        _tmpSortOrder = __sortOrderConverter.fromDbValue(_tmp_4);
        // The Album constructor takes thirteen values, in the same order as the insert adapter's
        // column list.
        _result = new Album(_tmpId,_tmpAlbumUuid,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicId,_tmpMostRecentVidId,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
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
   * Returns the album with this row ID, or null when no row has it. The mapping is the same as
   * findByUuid.
   */
  @Override
  public Album findById(final long id) {
    final String _sql = "SELECT * FROM Albums WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfAlbumUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
      final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
      final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
      final int _cursorIndexOfMostRecentPicId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
      final int _cursorIndexOfMostRecentVidId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
      final Album _result;
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfID);
        final String _tmpAlbumUuid;
        if (_cursor.isNull(_cursorIndexOfAlbumUuid)) {
          _tmpAlbumUuid = null;
        } else {
          _tmpAlbumUuid = _cursor.getString(_cursorIndexOfAlbumUuid);
        }
        final boolean _tmpIsMainAlbum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
        _tmpIsMainAlbum = _tmp != 0;
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final byte[] _tmpHashedPassword;
        if (_cursor.isNull(_cursorIndexOfHashedPassword)) {
          _tmpHashedPassword = null;
        } else {
          _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
        }
        final Integer _tmpMostRecentPicId;
        if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
          _tmpMostRecentPicId = null;
        } else {
          _tmpMostRecentPicId = _cursor.getInt(_cursorIndexOfMostRecentPicId);
        }
        final Integer _tmpMostRecentVidId;
        if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
          _tmpMostRecentVidId = null;
        } else {
          _tmpMostRecentVidId = _cursor.getInt(_cursorIndexOfMostRecentVidId);
        }
        final Date _tmpCreationDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        _tmpCreationDate = __dateConverter.fromDbValue(_tmp_1);
        final Long _tmpUsn;
        if (_cursor.isNull(_cursorIndexOfUsn)) {
          _tmpUsn = null;
        } else {
          _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        }
        final CloudStatus _tmpCloudStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
        final MediaSortField _tmpSortField;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfSortField)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
        }
        _tmpSortField = __sortFieldConverter.fromDbValue(_tmp_3);
        final SortOrder _tmpSortOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        _tmpSortOrder = __sortOrderConverter.fromDbValue(_tmp_4);
        _result = new Album(_tmpId,_tmpAlbumUuid,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicId,_tmpMostRecentVidId,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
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
   * Returns LiveData that emits the album with albumId, or null, and queries again each time the
   * ALBUMS table is invalidated. The query runs on Room's query executor while the LiveData is
   * active, not on the caller's thread.
   */
  @Override
  public LiveData<Album> getAlbumLive(final int albumId) {
    final String _sql = "SELECT * FROM ALBUMS WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The ID is bound once here. Every rerun reuses this statement and value, so watching a
    // different album needs a new LiveData.
    _statement.bindLong(_argIndex, albumId);
    // Only ALBUMS is watched, so a change to photos or videos alone does not cause a new emission.
    // The list methods differ: they also watch Photos and Videos. The false flag sends reruns to
    // the query executor rather than the transaction executor.
    return this.db.getInvalidationTracker().createLiveData(new String[] {"ALBUMS"}, false, new Callable<Album>() {
      @Override
      public Album call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfAlbumUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
          final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
          final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
          final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
          final int _cursorIndexOfMostRecentPicId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
          final int _cursorIndexOfMostRecentVidId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
          final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
          final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
          final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
          final Album _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfID);
            final String _tmpAlbumUuid;
            if (_cursor.isNull(_cursorIndexOfAlbumUuid)) {
              _tmpAlbumUuid = null;
            } else {
              _tmpAlbumUuid = _cursor.getString(_cursorIndexOfAlbumUuid);
            }
            final boolean _tmpIsMainAlbum;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
            _tmpIsMainAlbum = _tmp != 0;
            final int _tmpMediaCount;
            _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final byte[] _tmpHashedPassword;
            if (_cursor.isNull(_cursorIndexOfHashedPassword)) {
              _tmpHashedPassword = null;
            } else {
              _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
            }
            final Integer _tmpMostRecentPicId;
            if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
              _tmpMostRecentPicId = null;
            } else {
              _tmpMostRecentPicId = _cursor.getInt(_cursorIndexOfMostRecentPicId);
            }
            final Integer _tmpMostRecentVidId;
            if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
              _tmpMostRecentVidId = null;
            } else {
              _tmpMostRecentVidId = _cursor.getInt(_cursorIndexOfMostRecentVidId);
            }
            final Date _tmpCreationDate;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            _tmpCreationDate = __dateConverter.fromDbValue(_tmp_1);
            final Long _tmpUsn;
            if (_cursor.isNull(_cursorIndexOfUsn)) {
              _tmpUsn = null;
            } else {
              _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
            }
            final CloudStatus _tmpCloudStatus;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
            }
            _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
            final MediaSortField _tmpSortField;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfSortField)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
            }
            _tmpSortField = __sortFieldConverter.fromDbValue(_tmp_3);
            final SortOrder _tmpSortOrder;
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfSortOrder)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
            }
            _tmpSortOrder = __sortOrderConverter.fromDbValue(_tmp_4);
            _result = new Album(_tmpId,_tmpAlbumUuid,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicId,_tmpMostRecentVidId,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when this callable is garbage collected, because every
      // rerun needs the bound statement until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Live list of the albums whose IsMainAlbum is 0 and whose CloudStatus is NULL or not 3, newest
   * ID first. Each album is paired with its newest photo and newest video.
   */
  @Override
  public LiveData<List<AlbumEntry>> getAlbumsExceptMain() {
    // For each album, the subqueries count its photos and its videos whose CloudStatus is NULL or
    // not 3 and add the two counts. They also pick the ID of the photo and of the video with the
    // latest CreationDate. For example, 4 photos of which 1 has CloudStatus 3, plus 2 videos, give
    // 3 + 2 = 5. The IS NULL test is needed because NULL != 3 is not true in SQL.
    final String _sql = "SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND IsMainAlbum = 0 ORDER BY ID DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // All three tables are watched, since the counts and the newest items depend on Photos and
    // Videos as well as Albums. The true flag runs each rerun on the database's transaction
    // executor.
    return this.db.getInvalidationTracker().createLiveData(new String[] {"Photos","Videos","Albums"}, true, new Callable<List<AlbumEntry>>() {
      @Override
      public List<AlbumEntry> call() throws Exception {
        // The transaction makes the album rows and the photo and video rows that loadPhotos and
        // loadVideos read all come from one state of the database.
        db.beginTransaction();
        try {
          // The true flag lets DBUtil copy the cursor when needed, so it stays usable while
          // loadPhotos and loadVideos run their own queries on the same connection.
          final Cursor _cursor = DBUtil.query(db, _statement, true, null);
          try {
            final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfAlbumUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
            final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
            final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
            final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
            final int _cursorIndexOfMostRecentPicId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
            // Most recent photo and video per album, loaded in one pass before building the rows
            final LongSparseArray<ArrayList<PhotoItem>> _collectionMRecentPhotos = new LongSparseArray<ArrayList<PhotoItem>>();
            final LongSparseArray<ArrayList<VideoItem>> _collectionMRecentVideos = new LongSparseArray<ArrayList<VideoItem>>();
            // First pass: each distinct newest photo ID and video ID becomes a key with an empty
            // list. An album with no photo has a NULL ID and adds no key, and two albums that name
            // the same ID share one list.
            while (_cursor.moveToNext()) {
              final Long _tmpKey;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpKey = null;
              } else {
                _tmpKey = _cursor.getLong(_cursorIndexOfMostRecentPicId);
              }
              if (_tmpKey != null) {
                if (!_collectionMRecentPhotos.containsKey(_tmpKey)) {
                  _collectionMRecentPhotos.put(_tmpKey, new ArrayList<PhotoItem>());
                }
              }
              final Long _tmpKey_1;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpKey_1 = null;
              } else {
                _tmpKey_1 = _cursor.getLong(_cursorIndexOfMostRecentVidId);
              }
              if (_tmpKey_1 != null) {
                if (!_collectionMRecentVideos.containsKey(_tmpKey_1)) {
                  _collectionMRecentVideos.put(_tmpKey_1, new ArrayList<VideoItem>());
                }
              }
            }
            // Rewinds to before the first row so the building loop starts again from row one.
            // Without this, the cursor would already be past the end and the result would be
            // empty.
            _cursor.moveToPosition(-1);
            // Each map is filled by one IN query, or by chunked queries for large maps, instead of
            // by one query per album.
            loadPhotos(_collectionMRecentPhotos);
            loadVideos(_collectionMRecentVideos);
            // Sized to the row count, because each album row becomes exactly one AlbumEntry, in
            // the query's order.
            final List<AlbumEntry> _result = new ArrayList<AlbumEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Album _item;
              final int _tmpId;
              _tmpId = _cursor.getInt(_cursorIndexOfID);
              final String _tmpAlbumUuid;
              if (_cursor.isNull(_cursorIndexOfAlbumUuid)) {
                _tmpAlbumUuid = null;
              } else {
                _tmpAlbumUuid = _cursor.getString(_cursorIndexOfAlbumUuid);
              }
              final boolean _tmpIsMainAlbum;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
              _tmpIsMainAlbum = _tmp != 0;
              final int _tmpMediaCount;
              _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final byte[] _tmpHashedPassword;
              if (_cursor.isNull(_cursorIndexOfHashedPassword)) {
                _tmpHashedPassword = null;
              } else {
                _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
              }
              final Integer _tmpMostRecentPicId;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpMostRecentPicId = null;
              } else {
                _tmpMostRecentPicId = _cursor.getInt(_cursorIndexOfMostRecentPicId);
              }
              final Integer _tmpMostRecentVidId;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpMostRecentVidId = null;
              } else {
                _tmpMostRecentVidId = _cursor.getInt(_cursorIndexOfMostRecentVidId);
              }
              final Date _tmpCreationDate;
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
              }
              _tmpCreationDate = __dateConverter.fromDbValue(_tmp_1);
              final Long _tmpUsn;
              if (_cursor.isNull(_cursorIndexOfUsn)) {
                _tmpUsn = null;
              } else {
                _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
              }
              final CloudStatus _tmpCloudStatus;
              final Integer _tmp_2;
              if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
              }
              _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
              final MediaSortField _tmpSortField;
              final Integer _tmp_3;
              if (_cursor.isNull(_cursorIndexOfSortField)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
              }
              _tmpSortField = __sortFieldConverter.fromDbValue(_tmp_3);
              final SortOrder _tmpSortOrder;
              final Integer _tmp_4;
              if (_cursor.isNull(_cursorIndexOfSortOrder)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
              }
              _tmpSortOrder = __sortOrderConverter.fromDbValue(_tmp_4);
              _item = new Album(_tmpId,_tmpAlbumUuid,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicId,_tmpMostRecentVidId,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
              final ArrayList<PhotoItem> _tmpMRecentPhotosCollection;
              final Long _tmpKey_2;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpKey_2 = null;
              } else {
                _tmpKey_2 = _cursor.getLong(_cursorIndexOfMostRecentPicId);
              }
              if (_tmpKey_2 != null) {
                // Gets the list that loadPhotos filled. For a photo ID with no loaded row, this is
                // the empty list added in the first pass, so it is never null.
                _tmpMRecentPhotosCollection = _collectionMRecentPhotos.get(_tmpKey_2);
              } else {
                // An album with no photos gets its own fresh empty list rather than null.
                _tmpMRecentPhotosCollection = new ArrayList<PhotoItem>();
              }
              final ArrayList<VideoItem> _tmpMRecentVideosCollection;
              final Long _tmpKey_3;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpKey_3 = null;
              } else {
                _tmpKey_3 = _cursor.getLong(_cursorIndexOfMostRecentVidId);
              }
              if (_tmpKey_3 != null) {
                _tmpMRecentVideosCollection = _collectionMRecentVideos.get(_tmpKey_3);
              } else {
                _tmpMRecentVideosCollection = new ArrayList<VideoItem>();
              }
              // Every AlbumEntry holds the Album plus two non-null lists, either of which may be
              // empty.
              final AlbumEntry _tmpObject = new AlbumEntry(_item,_tmpMRecentPhotosCollection,_tmpMRecentVideosCollection);
              _result.add(_tmpObject);
            }
            // Marks the transaction successful so endTransaction commits rather than rolls back.
            // The run only reads, so nothing is written either way.
            db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          db.endTransaction();
        }
      }

      // Releases the bound statement once this callable is collected, as in getAlbumLive.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Live list of every album except the one with albumId and any whose CloudStatus is 3. The main
   * album comes first, then the rest newest ID first. The mapping is the same as
   * getAlbumsExceptMain.
   */
  @Override
  public LiveData<List<AlbumEntry>> getAlbumsExcept(final int albumId) {
    // ID != ? leaves out only the given album. IsMainAlbum DESC puts rows with 1 ahead of rows
    // with 0, and ID DESC orders the rows within each group.
    final String _sql = "SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND ID != ? ORDER BY IsMainAlbum DESC, ID DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // albumId is bound once, so every rerun of this LiveData leaves out the same album.
    _statement.bindLong(_argIndex, albumId);
    return this.db.getInvalidationTracker().createLiveData(new String[] {"Photos","Videos","Albums"}, true, new Callable<List<AlbumEntry>>() {
      @Override
      public List<AlbumEntry> call() throws Exception {
        // Runs the same two-pass read as getAlbumsExceptMain inside one transaction: collect IDs,
        // load photos and videos, rewind, then build the entries.
        db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(db, _statement, true, null);
          try {
            final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfAlbumUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
            final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
            final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
            final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
            final int _cursorIndexOfMostRecentPicId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
            final LongSparseArray<ArrayList<PhotoItem>> _collectionMRecentPhotos = new LongSparseArray<ArrayList<PhotoItem>>();
            final LongSparseArray<ArrayList<VideoItem>> _collectionMRecentVideos = new LongSparseArray<ArrayList<VideoItem>>();
            while (_cursor.moveToNext()) {
              final Long _tmpKey;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpKey = null;
              } else {
                _tmpKey = _cursor.getLong(_cursorIndexOfMostRecentPicId);
              }
              if (_tmpKey != null) {
                if (!_collectionMRecentPhotos.containsKey(_tmpKey)) {
                  _collectionMRecentPhotos.put(_tmpKey, new ArrayList<PhotoItem>());
                }
              }
              final Long _tmpKey_1;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpKey_1 = null;
              } else {
                _tmpKey_1 = _cursor.getLong(_cursorIndexOfMostRecentVidId);
              }
              if (_tmpKey_1 != null) {
                if (!_collectionMRecentVideos.containsKey(_tmpKey_1)) {
                  _collectionMRecentVideos.put(_tmpKey_1, new ArrayList<VideoItem>());
                }
              }
            }
            // Without this rewind, the building loop would begin past the last row and return no
            // entries.
            _cursor.moveToPosition(-1);
            loadPhotos(_collectionMRecentPhotos);
            loadVideos(_collectionMRecentVideos);
            // One entry per album row, in the query's order: the main album first, then descending
            // IDs.
            final List<AlbumEntry> _result = new ArrayList<AlbumEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Album _item;
              final int _tmpId;
              _tmpId = _cursor.getInt(_cursorIndexOfID);
              final String _tmpAlbumUuid;
              if (_cursor.isNull(_cursorIndexOfAlbumUuid)) {
                _tmpAlbumUuid = null;
              } else {
                _tmpAlbumUuid = _cursor.getString(_cursorIndexOfAlbumUuid);
              }
              final boolean _tmpIsMainAlbum;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
              _tmpIsMainAlbum = _tmp != 0;
              final int _tmpMediaCount;
              _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final byte[] _tmpHashedPassword;
              if (_cursor.isNull(_cursorIndexOfHashedPassword)) {
                _tmpHashedPassword = null;
              } else {
                _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
              }
              final Integer _tmpMostRecentPicId;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpMostRecentPicId = null;
              } else {
                _tmpMostRecentPicId = _cursor.getInt(_cursorIndexOfMostRecentPicId);
              }
              final Integer _tmpMostRecentVidId;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpMostRecentVidId = null;
              } else {
                _tmpMostRecentVidId = _cursor.getInt(_cursorIndexOfMostRecentVidId);
              }
              final Date _tmpCreationDate;
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
              }
              _tmpCreationDate = __dateConverter.fromDbValue(_tmp_1);
              final Long _tmpUsn;
              if (_cursor.isNull(_cursorIndexOfUsn)) {
                _tmpUsn = null;
              } else {
                _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
              }
              final CloudStatus _tmpCloudStatus;
              final Integer _tmp_2;
              if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
              }
              _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
              final MediaSortField _tmpSortField;
              final Integer _tmp_3;
              if (_cursor.isNull(_cursorIndexOfSortField)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
              }
              _tmpSortField = __sortFieldConverter.fromDbValue(_tmp_3);
              final SortOrder _tmpSortOrder;
              final Integer _tmp_4;
              if (_cursor.isNull(_cursorIndexOfSortOrder)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
              }
              _tmpSortOrder = __sortOrderConverter.fromDbValue(_tmp_4);
              _item = new Album(_tmpId,_tmpAlbumUuid,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicId,_tmpMostRecentVidId,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
              final ArrayList<PhotoItem> _tmpMRecentPhotosCollection;
              final Long _tmpKey_2;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpKey_2 = null;
              } else {
                _tmpKey_2 = _cursor.getLong(_cursorIndexOfMostRecentPicId);
              }
              if (_tmpKey_2 != null) {
                _tmpMRecentPhotosCollection = _collectionMRecentPhotos.get(_tmpKey_2);
              } else {
                _tmpMRecentPhotosCollection = new ArrayList<PhotoItem>();
              }
              final ArrayList<VideoItem> _tmpMRecentVideosCollection;
              final Long _tmpKey_3;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpKey_3 = null;
              } else {
                _tmpKey_3 = _cursor.getLong(_cursorIndexOfMostRecentVidId);
              }
              if (_tmpKey_3 != null) {
                _tmpMRecentVideosCollection = _collectionMRecentVideos.get(_tmpKey_3);
              } else {
                _tmpMRecentVideosCollection = new ArrayList<VideoItem>();
              }
              final AlbumEntry _tmpObject = new AlbumEntry(_item,_tmpMRecentPhotosCollection,_tmpMRecentVideosCollection);
              _result.add(_tmpObject);
            }
            db.setTransactionSuccessful();
            // Returned after the transaction is marked successful. The finally blocks then close
            // the cursor and end the transaction.
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Collects the IDs of albums whose CloudStatus is 6 or NULL. The query has no ORDER BY, so no
   * order is promised, and an empty table gives an empty list.
   */
  @Override
  public List<Integer> getIdsToUpload() {
    final String _sql = "SELECT ID FROM Albums WHERE CloudStatus = 6 OR CloudStatus IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        // A NULL ID would become a null element, and that element is kept in the list.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts or replaces the album in one transaction and returns the row ID that SQLite reports
   * for the inserted row, or -1 if the insert fails without throwing.
   */
  @Override
  public long insertAlbum(final Album album) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // An album whose id is 0 is written with NULL in ID, because of nullif in the insert SQL.
      // The returned row ID is therefore the caller's way to learn where the row landed.
      final long _result = this.__insertionAdapterOfAlbum.insertAndReturnId(album);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Live list of all albums except those whose CloudStatus is 3. The main album comes first, then
   * the rest newest ID first. The mapping is the same as getAlbumsExceptMain.
   */
  @Override
  public LiveData<List<AlbumEntry>> getAllAlbums() {
    // Unlike getAlbumsExceptMain and getAlbumsExcept, no album is left out by ID or by the
    // main-album flag.
    final String _sql = "SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) ORDER BY IsMainAlbum DESC, ID DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The watched tables and the transaction flag match getAlbumsExcept, so any change to photos,
    // videos or albums reruns the whole list.
    return this.db.getInvalidationTracker().createLiveData(new String[] {"Photos","Videos","Albums"}, true, new Callable<List<AlbumEntry>>() {
      @Override
      public List<AlbumEntry> call() throws Exception {
        // Opens its own transaction around the album query and both item loads, so every entry
        // reflects one database state.
        db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(db, _statement, true, null);
          try {
            final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfAlbumUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
            final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
            final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
            final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
            final int _cursorIndexOfMostRecentPicId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidId = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
            final LongSparseArray<ArrayList<PhotoItem>> _collectionMRecentPhotos = new LongSparseArray<ArrayList<PhotoItem>>();
            final LongSparseArray<ArrayList<VideoItem>> _collectionMRecentVideos = new LongSparseArray<ArrayList<VideoItem>>();
            while (_cursor.moveToNext()) {
              final Long _tmpKey;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpKey = null;
              } else {
                _tmpKey = _cursor.getLong(_cursorIndexOfMostRecentPicId);
              }
              if (_tmpKey != null) {
                if (!_collectionMRecentPhotos.containsKey(_tmpKey)) {
                  _collectionMRecentPhotos.put(_tmpKey, new ArrayList<PhotoItem>());
                }
              }
              final Long _tmpKey_1;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpKey_1 = null;
              } else {
                _tmpKey_1 = _cursor.getLong(_cursorIndexOfMostRecentVidId);
              }
              if (_tmpKey_1 != null) {
                if (!_collectionMRecentVideos.containsKey(_tmpKey_1)) {
                  _collectionMRecentVideos.put(_tmpKey_1, new ArrayList<VideoItem>());
                }
              }
            }
            // Rewinds after the key-collecting pass; without it the building loop would see no
            // rows.
            _cursor.moveToPosition(-1);
            loadPhotos(_collectionMRecentPhotos);
            loadVideos(_collectionMRecentVideos);
            final List<AlbumEntry> _result = new ArrayList<AlbumEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Album _item;
              final int _tmpId;
              _tmpId = _cursor.getInt(_cursorIndexOfID);
              final String _tmpAlbumUuid;
              if (_cursor.isNull(_cursorIndexOfAlbumUuid)) {
                _tmpAlbumUuid = null;
              } else {
                _tmpAlbumUuid = _cursor.getString(_cursorIndexOfAlbumUuid);
              }
              final boolean _tmpIsMainAlbum;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
              _tmpIsMainAlbum = _tmp != 0;
              final int _tmpMediaCount;
              _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final byte[] _tmpHashedPassword;
              if (_cursor.isNull(_cursorIndexOfHashedPassword)) {
                _tmpHashedPassword = null;
              } else {
                _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
              }
              final Integer _tmpMostRecentPicId;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpMostRecentPicId = null;
              } else {
                _tmpMostRecentPicId = _cursor.getInt(_cursorIndexOfMostRecentPicId);
              }
              final Integer _tmpMostRecentVidId;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpMostRecentVidId = null;
              } else {
                _tmpMostRecentVidId = _cursor.getInt(_cursorIndexOfMostRecentVidId);
              }
              final Date _tmpCreationDate;
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
              }
              _tmpCreationDate = __dateConverter.fromDbValue(_tmp_1);
              final Long _tmpUsn;
              if (_cursor.isNull(_cursorIndexOfUsn)) {
                _tmpUsn = null;
              } else {
                _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
              }
              final CloudStatus _tmpCloudStatus;
              final Integer _tmp_2;
              if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
              }
              _tmpCloudStatus = __cloudStatusConverter.fromDbValue(_tmp_2);
              final MediaSortField _tmpSortField;
              final Integer _tmp_3;
              if (_cursor.isNull(_cursorIndexOfSortField)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
              }
              _tmpSortField = __sortFieldConverter.fromDbValue(_tmp_3);
              final SortOrder _tmpSortOrder;
              final Integer _tmp_4;
              if (_cursor.isNull(_cursorIndexOfSortOrder)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
              }
              _tmpSortOrder = __sortOrderConverter.fromDbValue(_tmp_4);
              // Each Album is built exactly as in findByUuid, except that it comes from this
              // query's result set.
              _item = new Album(_tmpId,_tmpAlbumUuid,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicId,_tmpMostRecentVidId,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
              final ArrayList<PhotoItem> _tmpMRecentPhotosCollection;
              final Long _tmpKey_2;
              if (_cursor.isNull(_cursorIndexOfMostRecentPicId)) {
                _tmpKey_2 = null;
              } else {
                _tmpKey_2 = _cursor.getLong(_cursorIndexOfMostRecentPicId);
              }
              if (_tmpKey_2 != null) {
                _tmpMRecentPhotosCollection = _collectionMRecentPhotos.get(_tmpKey_2);
              } else {
                _tmpMRecentPhotosCollection = new ArrayList<PhotoItem>();
              }
              final ArrayList<VideoItem> _tmpMRecentVideosCollection;
              final Long _tmpKey_3;
              if (_cursor.isNull(_cursorIndexOfMostRecentVidId)) {
                _tmpKey_3 = null;
              } else {
                _tmpKey_3 = _cursor.getLong(_cursorIndexOfMostRecentVidId);
              }
              if (_tmpKey_3 != null) {
                _tmpMRecentVideosCollection = _collectionMRecentVideos.get(_tmpKey_3);
              } else {
                _tmpMRecentVideosCollection = new ArrayList<VideoItem>();
              }
              final AlbumEntry _tmpObject = new AlbumEntry(_item,_tmpMRecentPhotosCollection,_tmpMRecentVideosCollection);
              _result.add(_tmpObject);
            }
            // Commits the read-only transaction and then returns the list to the LiveData.
            db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Binds photoId as the album ID, so the status is written to the Albums row with that ID.
   */
  @Override
  public void setAlbumCloudStatus(final long photoId, final CloudStatus statuss) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateAlbumStatus.acquire();
    int _argIndex = 1;
    // When the converter gives null for statuss, NULL is stored, and that album then appears in
    // getIdsToUpload.
    final Integer _tmp = __cloudStatusConverter.toDbValue(statuss);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, photoId);
    try {
      this.db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateAlbumStatus.release(_stmt);
    }
  }
}
