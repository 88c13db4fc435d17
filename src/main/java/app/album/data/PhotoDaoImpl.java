package app.album.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import converters.CloudStatusConverter;
import converters.DateConverter;

import model.CloudStatus;
import model.PhotoItem;

import u4.a0_2;
import u4.f_2;
import u4.j_2;
import u4.k_2;
import u4.s_2;
import u4.v_2;

import xi.g0_2;

import y4.m_2;

/**
 * Data access for the Photos table behind the FolderDao interface. What each method does is fixed
 * by the SQL it runs, and the method names do not always match the Photos columns they write, so
 * check the statement a method uses. Fixed statements are built once in the constructor; queries
 * that take arguments are built per call.
 */
public final class PhotoDaoImpl implements FolderDao {
  private final s_2 database;

  private final k_2<PhotoItem> insertAdapter;

  private final j_2<PhotoItem> updateAdapter;

  private final DateConverter dateConverter = new DateConverter();

  private final CloudStatusConverter cloudStatusConverter = new CloudStatusConverter();

  private final a0_2 deleteStatement;

  private final a0_2 resetCloudStatusStatement;

  private final a0_2 clearProgressStatement;

  private final a0_2 setDownloadInfoStatement;

  private final a0_2 setUsnMd5Statement;

  private final a0_2 setUsnStatement;

  private final a0_2 setCloudSessionUriStatement;

  private final a0_2 setProgressStatement;

  private final a0_2 setFileNameStatement;

  public PhotoDaoImpl(final s_2 __db) {
    this.database = __db;
    this.insertAdapter = new k_2<PhotoItem>(__db) {
      @Override
      protected String e() {
        // An ID of 0 goes through nullif, so the row is inserted with NULL for ID rather than 0;
        // any other ID is stored as given. INSERT OR REPLACE removes any row that conflicts on a
        // unique key before inserting. The fifteen placeholders follow the column list in order,
        // and the binder below must use the same positions.
        return "INSERT OR REPLACE INTO `Photos` (`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void i(final m_2 statement,
          final PhotoItem entity) {
        // SQL parameter indexes start at 1, and each position must match the column list in the
        // INSERT text.
        statement.R0(1, entity.getId());
        final Long _tmp;
        // A null Date, or one the converter maps to null, binds NULL for CreationDate.
        _tmp = dateConverter.dateToTimestamp(entity.getCreationDate());
        if (_tmp == null) {
          statement.n1(2);
        } else {
          statement.R0(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = dateConverter.dateToTimestamp(entity.getRealCreationDate());
        if (_tmp_1 == null) {
          statement.n1(3);
        } else {
          statement.R0(3, _tmp_1);
        }
        statement.R0(4, entity.getAlbumId());
        if (entity.getFileName() == null) {
          statement.n1(5);
        } else {
          statement.K0(5, entity.getFileName());
        }
        if (entity.getOriginalPath() == null) {
          statement.n1(6);
        } else {
          statement.K0(6, entity.getOriginalPath());
        }
        if (entity.getMimeType() == null) {
          statement.n1(7);
        } else {
          statement.K0(7, entity.getMimeType());
        }
        final Integer _tmp_2;
        // CloudStatus is stored as the converter's integer, and null binds NULL. The status
        // queries in this class compare those stored integers directly, so the converter's mapping
        // and those numbers must agree.
        _tmp_2 = cloudStatusConverter.fromCloudStatus(entity.getCloudStatus());
        if (_tmp_2 == null) {
          statement.n1(8);
        } else {
          statement.R0(8, _tmp_2);
        }
        if (entity.getCloudSessionUri() == null) {
          statement.n1(9);
        } else {
          statement.K0(9, entity.getCloudSessionUri());
        }
        if (entity.getCloudDownloadUrl() == null) {
          statement.n1(10);
        } else {
          statement.K0(10, entity.getCloudDownloadUrl());
        }
        if (entity.getUsn() == null) {
          statement.n1(11);
        } else {
          statement.R0(11, entity.getUsn());
        }
        if (entity.getMd5Hash() == null) {
          statement.n1(12);
        } else {
          statement.K0(12, entity.getMd5Hash());
        }
        if (entity.getProgressPercentage() == null) {
          statement.n1(13);
        } else {
          statement.R0(13, entity.getProgressPercentage());
        }
        if (entity.getOriginalDisplayName() == null) {
          statement.n1(14);
        } else {
          statement.K0(14, entity.getOriginalDisplayName());
        }
        if (entity.getOriginalBucketName() == null) {
          statement.n1(15);
        } else {
          statement.K0(15, entity.getOriginalBucketName());
        }
      }
    };
    this.updateAdapter = new j_2<PhotoItem>(__db) {
      @Override
      protected String e() {
        // Sixteen placeholders: 1 to 15 set every column and 16 picks the row. Both 1 and 16 are
        // bound from getId(), so ID is written back unchanged. An item whose ID has no row updates
        // nothing. OR ABORT makes a constraint conflict fail the statement.
        return "UPDATE OR ABORT `Photos` SET `ID` = ?,`CreationDate` = ?,`RealCreationDate` = ?,`AlbumId` = ?,`FileName` = ?,`OriginalPath` = ?,`MimeType` = ?,`CloudStatus` = ?,`CloudSessionUri` = ?,`CloudDownloadUrl` = ?,`USN` = ?,`MD5Hash` = ?,`progressPercentage` = ?,`OriginalDisplayName` = ?,`OriginalBucketName` = ? WHERE `ID` = ?";
      }

      @Override
      protected void i(final m_2 statement,
          final PhotoItem entity) {
        // Same positions as the insert binder for 1 to 15; position 16 exists only in this
        // adapter.
        statement.R0(1, entity.getId());
        final Long _tmp;
        _tmp = dateConverter.dateToTimestamp(entity.getCreationDate());
        if (_tmp == null) {
          statement.n1(2);
        } else {
          statement.R0(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = dateConverter.dateToTimestamp(entity.getRealCreationDate());
        if (_tmp_1 == null) {
          statement.n1(3);
        } else {
          statement.R0(3, _tmp_1);
        }
        statement.R0(4, entity.getAlbumId());
        if (entity.getFileName() == null) {
          statement.n1(5);
        } else {
          statement.K0(5, entity.getFileName());
        }
        if (entity.getOriginalPath() == null) {
          statement.n1(6);
        } else {
          statement.K0(6, entity.getOriginalPath());
        }
        if (entity.getMimeType() == null) {
          statement.n1(7);
        } else {
          statement.K0(7, entity.getMimeType());
        }
        final Integer _tmp_2;
        _tmp_2 = cloudStatusConverter.fromCloudStatus(entity.getCloudStatus());
        if (_tmp_2 == null) {
          statement.n1(8);
        } else {
          statement.R0(8, _tmp_2);
        }
        if (entity.getCloudSessionUri() == null) {
          statement.n1(9);
        } else {
          statement.K0(9, entity.getCloudSessionUri());
        }
        if (entity.getCloudDownloadUrl() == null) {
          statement.n1(10);
        } else {
          statement.K0(10, entity.getCloudDownloadUrl());
        }
        if (entity.getUsn() == null) {
          statement.n1(11);
        } else {
          statement.R0(11, entity.getUsn());
        }
        if (entity.getMd5Hash() == null) {
          statement.n1(12);
        } else {
          statement.K0(12, entity.getMd5Hash());
        }
        if (entity.getProgressPercentage() == null) {
          statement.n1(13);
        } else {
          statement.R0(13, entity.getProgressPercentage());
        }
        if (entity.getOriginalDisplayName() == null) {
          statement.n1(14);
        } else {
          statement.K0(14, entity.getOriginalDisplayName());
        }
        if (entity.getOriginalBucketName() == null) {
          statement.n1(15);
        } else {
          statement.K0(15, entity.getOriginalBucketName());
        }
        // This must be the same id as position 1. A different value here would move the matched
        // row to the ID bound at position 1.
        statement.R0(16, entity.getId());
      }
    };
    this.deleteStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM Photos WHERE ID = ?";
        return _query;
      }
    };
    this.resetCloudStatusStatement = new a0_2(__db) {
      @Override
      public String e() {
        // There is no WHERE clause, so every row in Photos loses its cloud status, session URI,
        // download URL, USN and MD5 hash at once.
        final String _query = "UPDATE Photos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL";
        return _query;
      }
    };
    this.clearProgressStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET progressPercentage = NULL, CloudSessionUri = NULL, CloudStatus = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setDownloadInfoStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = ?, USN = ?, MD5Hash = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setUsnMd5Statement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET CloudStatus = 0, USN = ?, MD5Hash = ? WHERE ID =?";
        return _query;
      }
    };
    this.setUsnStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET CloudStatus = 0, USN = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setCloudSessionUriStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET CloudSessionUri = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setProgressStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET progressPercentage = ? WHERE ID = ?";
        return _query;
      }
    };
    this.setFileNameStatement = new a0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Photos SET FileName=? WHERE ID=?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    // Empty because both converters are created as fields of this class rather than supplied from
    // outside.
    return Collections.emptyList();
  }

  @Override
  public void setFolderName(final long id, final String name) {
    // Writes name into the CloudSessionUri column of row id, through setCloudSessionUriStatement.
    // FileName is written only by renameFolder.
    database.d();
    final m_2 _stmt = setCloudSessionUriStatement.b();
    int _argIndex = 1;
    if (name == null) {
      _stmt.n1(_argIndex);
    } else {
      _stmt.K0(_argIndex, name);
    }
    _argIndex = 2;
    _stmt.R0(_argIndex, id);
    // Binding happens before this try, so h(_stmt) in the outer finally is reached only once
    // binding has finished. D() follows A() inside the inner try and is skipped when A() throws,
    // while i() in the inner finally still runs.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      setCloudSessionUriStatement.h(_stmt);
    }
  }

  @Override
  public void setFolderCount(final long id, final Integer count) {
    database.d();
    final m_2 _stmt = setProgressStatement.b();
    int _argIndex = 1;
    if (count == null) {
      _stmt.n1(_argIndex);
    } else {
      _stmt.R0(_argIndex, count);
    }
    _argIndex = 2;
    _stmt.R0(_argIndex, id);
    // Same order as in setFolderName.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      setProgressStatement.h(_stmt);
    }
  }

  @Override
  public void setFolderIds(final long id, final List<Long> ids) {
    database.d();
    // The SQL text depends on ids.size(), so the statement is compiled on each call instead of
    // being held in a field like the fixed statements. It is not handed back through h() either.
    final StringBuilder _stringBuilder = w4.e_2.b();
    // Lowercase albumId still names the AlbumId column, because SQLite column names are
    // case-insensitive.
    _stringBuilder.append("UPDATE Photos SET albumId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("  WHERE ID in (");
    final int _inputSize = ids.size();
    // There is one placeholder per list element. Binding starts at 2 below, so an n-element list
    // needs n+1 parameters; for example, 3 ids use positions 2, 3 and 4. SQLite caps the number of
    // bound parameters, and a very long list can exceed that cap.
    w4.e_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final m_2 _stmt = database.f(_sql);
    int _argIndex = 1;
    _stmt.R0(_argIndex, id);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null element binds NULL, which never matches inside an IN list, so it updates no row.
      if (_item == null) {
        _stmt.n1(_argIndex);
      } else {
        _stmt.R0(_argIndex, _item);
      }
      _argIndex++;
    }
    // Here d() through D() run without an outer try, because this statement is not taken from a
    // field and so is not returned through h().
    database.e();
    try {
      _stmt.A();
      database.D();
    } finally {
      database.i();
    }
  }

  @Override
  public LiveData<Integer> getFolderCountLive() {
    // Rows with no CloudStatus are counted only through the explicit IS NULL, since NULL never
    // equals a number. The set here includes 10, which getFolderIds leaves out.
    final String _sql = "SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)";
    final v_2 _statement = v_2.k(_sql, 0);
    // Photos is the only table the query reads and the only table name passed here.
    return database.m().e(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // COUNT(*) always yields exactly one non-NULL row, so for this query the null branch
            // and the empty-cursor branch are never taken.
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

      // _statement is shared by every run of call(), so it goes to p() only when the callable
      // itself is collected, not after each query.
      @Override
      protected void finalize() {
        _statement.p();
      }
    });
  }

  @Override
  public PhotoItem findFolderByName(final String name) {
    // With a null name the query becomes "FileName = NULL", which matches no row, so a null name
    // returns null. There is no ORDER BY, so when several rows share a FileName, which one comes
    // back is not fixed.
    final String _sql = "SELECT * FROM Photos WHERE FileName = ?";
    final v_2 _statement = v_2.k(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.n1(_argIndex);
    } else {
      _statement.K0(_argIndex, name);
    }
    database.d();
    final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfID = w4.a_2.e(_cursor, "ID");
      final int _cursorIndexOfCreationDate = w4.a_2.e(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = w4.a_2.e(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = w4.a_2.e(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = w4.a_2.e(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = w4.a_2.e(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = w4.a_2.e(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = w4.a_2.e(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = w4.a_2.e(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = w4.a_2.e(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = w4.a_2.e(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = w4.a_2.e(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = w4.a_2.e(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = w4.a_2.e(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = w4.a_2.e(_cursor, "OriginalBucketName");
      final PhotoItem _result;
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        // ID is read without a NULL check, unlike the nullable columns that follow.
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final Long _tmpCreationDate;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmpCreationDate = null;
        } else {
          _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpDate;
        _tmpDate = dateConverter.fromTimestamp(_tmpCreationDate);
        final Long _tmpRealCreationDate;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmpRealCreationDate = null;
        } else {
          _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpDate_1;
        _tmpDate_1 = dateConverter.fromTimestamp(_tmpRealCreationDate);
        final int _tmpAlbumId;
        // AlbumId is read as an int with no NULL check, while setFolderIds binds the album value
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
        _tmpCloudStatus_1 = cloudStatusConverter.toCloudStatus(_tmpCloudStatus);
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
        // The constructor takes ten values in its own order, with MimeType before RealCreationDate
        // and OriginalPath after it, not in column order. The other five columns are set through
        // setters after construction.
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
      _statement.p();
    }
  }

  @Override
  public void updateFolder(final long id, final String name, final long albumId,
      final String path) {
    // Uses setDownloadInfoStatement: name goes to CloudDownloadUrl, albumId to USN and path to
    // MD5Hash. The same statement sets CloudStatus to 0 and clears CloudSessionUri and
    // progressPercentage. The row is matched by id at position 4.
    database.d();
    final m_2 _stmt = setDownloadInfoStatement.b();
    int _argIndex = 1;
    if (name == null) {
      _stmt.n1(_argIndex);
    } else {
      _stmt.K0(_argIndex, name);
    }
    _argIndex = 2;
    _stmt.R0(_argIndex, albumId);
    _argIndex = 3;
    if (path == null) {
      _stmt.n1(_argIndex);
    } else {
      _stmt.K0(_argIndex, path);
    }
    _argIndex = 4;
    _stmt.R0(_argIndex, id);
    // Same order as in setFolderName.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      setDownloadInfoStatement.h(_stmt);
    }
  }

  @Override
  public void moveFolder(final long id, final long usn, final String md5) {
    // Sets USN, MD5Hash and CloudStatus 0 on row id. Unlike updateFolder, it leaves
    // CloudSessionUri and progressPercentage as they are.
    database.d();
    final m_2 _stmt = setUsnMd5Statement.b();
    int _argIndex = 1;
    _stmt.R0(_argIndex, usn);
    _argIndex = 2;
    if (md5 == null) {
      _stmt.n1(_argIndex);
    } else {
      _stmt.K0(_argIndex, md5);
    }
    _argIndex = 3;
    _stmt.R0(_argIndex, id);
    // Same order as in setFolderName.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      setUsnMd5Statement.h(_stmt);
    }
  }

  @Override
  public int countInFolder(final long id) {
    // Returns the AlbumId stored for row id, not a count. A missing row gives 0, which cannot be
    // told apart from a stored AlbumId of 0.
    final String _sql = "SELECT AlbumId FROM Photos WHERE ID = ?";
    final v_2 _statement = v_2.k(_sql, 1);
    int _argIndex = 1;
    _statement.R0(_argIndex, id);
    database.d();
    final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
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
      _statement.p();
    }
  }

  @Override
  public LiveData<Integer> getFolderCount() {
    final String _sql = "SELECT COUNT(*) FROM Photos";
    final v_2 _statement = v_2.k(_sql, 0);
    return database.m().e(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // As in getFolderCountLive, COUNT(*) always gives one non-NULL row.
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
        _statement.p();
      }
    });
  }

  @Override
  public List<PhotoItem> getFoldersByAlbum(final int albumId) {
    // The IS NULL test is needed. For a NULL CloudStatus, "CloudStatus != 3" is NULL rather than
    // true, so without it rows with no status would be dropped. Only status 3 is filtered out.
    final String _sql = "SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    final v_2 _statement = v_2.k(_sql, 1);
    int _argIndex = 1;
    _statement.R0(_argIndex, albumId);
    database.d();
    final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfID = w4.a_2.e(_cursor, "ID");
      final int _cursorIndexOfCreationDate = w4.a_2.e(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = w4.a_2.e(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = w4.a_2.e(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = w4.a_2.e(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = w4.a_2.e(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = w4.a_2.e(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = w4.a_2.e(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = w4.a_2.e(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = w4.a_2.e(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = w4.a_2.e(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = w4.a_2.e(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = w4.a_2.e(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = w4.a_2.e(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = w4.a_2.e(_cursor, "OriginalBucketName");
      // The list is pre-sized to the row count. An album with no matching rows gives an empty
      // list, never null.
      final List<PhotoItem> _result = new ArrayList<PhotoItem>(_cursor.getCount());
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
        _tmpDate = dateConverter.fromTimestamp(_tmpCreationDate);
        final Long _tmpRealCreationDate;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmpRealCreationDate = null;
        } else {
          _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpDate_1;
        _tmpDate_1 = dateConverter.fromTimestamp(_tmpRealCreationDate);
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
        _tmpCloudStatus_1 = cloudStatusConverter.toCloudStatus(_tmpCloudStatus);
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
        // Same argument order as in findFolderByName; keep the two in step if the constructor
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
      _statement.p();
    }
  }

  /**
   * Runs the unfiltered reset statement, so it touches every row in Photos, not a single folder.
   */
  @Override
  public void clearFolders() {
    database.d();
    final m_2 _stmt = resetCloudStatusStatement.b();
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      resetCloudStatusStatement.h(_stmt);
    }
  }

  @Override
  public void updateFolderData(final long id, final CloudStatus status) {
    // Sets CloudStatus from status and always clears progressPercentage and CloudSessionUri. A
    // status that the converter maps to null binds NULL.
    database.d();
    final m_2 _stmt = clearProgressStatement.b();
    int _argIndex = 1;
    final Integer _tmp;
    _tmp = cloudStatusConverter.fromCloudStatus(status);
    if (_tmp == null) {
      _stmt.n1(_argIndex);
    } else {
      _stmt.R0(_argIndex, _tmp);
    }
    _argIndex = 2;
    _stmt.R0(_argIndex, id);
    // Same order as in setFolderName.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      clearProgressStatement.h(_stmt);
    }
  }

  @Override
  public void insertFolder(final PhotoItem item) {
    database.d();
    database.e();
    try {
      // This goes through the UPDATE adapter, not the insert one, so an item whose ID has no row
      // leaves the table unchanged. getFolderId is the method that uses the INSERT OR REPLACE
      // statement.
      updateAdapter.j(item);
      database.D();
    } finally {
      database.i();
    }
  }

  @Override
  public void linkFolder(final long id, final long usnNo) {
    // Sets only USN and CloudStatus 0. MD5Hash and the other cloud columns keep their values.
    database.d();
    final m_2 _stmt = setUsnStatement.b();
    int _argIndex = 1;
    _stmt.R0(_argIndex, usnNo);
    _argIndex = 2;
    _stmt.R0(_argIndex, id);
    // Same order as in setFolderName.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      setUsnStatement.h(_stmt);
    }
  }

  @Override
  public Object renameFolder(final long id, final String name,
      final bj.d_2<? super g0_2> continuation) {
    // This is the only method that writes FileName. It does not call database.d() itself: all
    // work, including binding, happens inside the callable given to f_2.a with the continuation.
    // The Object returned is whatever f_2.a returns.
    return f_2.a(database, true, new Callable<g0_2>() {
      @Override
      public g0_2 call() {
        final m_2 _stmt = setFileNameStatement.b();
        int _argIndex = 1;
        if (name == null) {
          _stmt.n1(_argIndex);
        } else {
          _stmt.K0(_argIndex, name);
        }
        _argIndex = 2;
        _stmt.R0(_argIndex, id);
        try {
          database.e();
          try {
            _stmt.A();
            database.D();
            // The return sits after D() inside the inner try, so the finally with i() still runs
            // before the value leaves.
            return g0_2.a;
          } finally {
            database.i();
          }
        } finally {
          setFileNameStatement.h(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public PhotoItem findFolder(final long id) {
    final String _sql = "SELECT * FROM Photos WHERE ID = ?";
    final v_2 _statement = v_2.k(_sql, 1);
    int _argIndex = 1;
    _statement.R0(_argIndex, id);
    database.d();
    final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfID = w4.a_2.e(_cursor, "ID");
      final int _cursorIndexOfCreationDate = w4.a_2.e(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = w4.a_2.e(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = w4.a_2.e(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = w4.a_2.e(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = w4.a_2.e(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = w4.a_2.e(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = w4.a_2.e(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = w4.a_2.e(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = w4.a_2.e(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = w4.a_2.e(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = w4.a_2.e(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = w4.a_2.e(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = w4.a_2.e(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = w4.a_2.e(_cursor, "OriginalBucketName");
      final PhotoItem _result;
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
        _tmpDate = dateConverter.fromTimestamp(_tmpCreationDate);
        final Long _tmpRealCreationDate;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmpRealCreationDate = null;
        } else {
          _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpDate_1;
        _tmpDate_1 = dateConverter.fromTimestamp(_tmpRealCreationDate);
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
        _tmpCloudStatus_1 = cloudStatusConverter.toCloudStatus(_tmpCloudStatus);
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
        // Same argument order as in findFolderByName.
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
      _statement.p();
    }
  }

  @Override
  public LiveData<Integer> getFolderTotal() {
    // Counts only CloudStatus = 0. Rows with a NULL status are not included.
    final String _sql = "SELECT COUNT(*) FROM Photos WHERE CloudStatus = 0";
    final v_2 _statement = v_2.k(_sql, 0);
    return database.m().e(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // As in getFolderCountLive, COUNT(*) always gives one non-NULL row.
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
        _statement.p();
      }
    });
  }

  @Override
  public long getFolderId(final PhotoItem item) {
    database.d();
    database.e();
    try {
      // The adapter used here holds the INSERT OR REPLACE SQL, so an item with ID 0 has NULL bound
      // for ID, and an item with any other ID can replace a conflicting row.
      final long _result = insertAdapter.k(item);
      database.D();
      return _result;
    } finally {
      database.i();
    }
  }

  @Override
  public void deleteFolder(final long id) {
    database.d();
    final m_2 _stmt = deleteStatement.b();
    int _argIndex = 1;
    _stmt.R0(_argIndex, id);
    // Same order as in setFolderName.
    try {
      database.e();
      try {
        _stmt.A();
        database.D();
      } finally {
        database.i();
      }
    } finally {
      deleteStatement.h(_stmt);
    }
  }

  @Override
  public LiveData<List<PhotoItem>> getFoldersLive(final int albumId) {
    // This is the same filter as getFoldersByAlbum, and the two must stay in step for the live
    // list and the one-off list to agree.
    final String _sql = "SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    final v_2 _statement = v_2.k(_sql, 1);
    int _argIndex = 1;
    _statement.R0(_argIndex, albumId);
    return database.m().e(new String[] {"Photos"}, false, new Callable<List<PhotoItem>>() {
      @Override
      public List<PhotoItem> call() {
        final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
        try {
          final int _cursorIndexOfID = w4.a_2.e(_cursor, "ID");
          final int _cursorIndexOfCreationDate = w4.a_2.e(_cursor, "CreationDate");
          final int _cursorIndexOfRealCreationDate = w4.a_2.e(_cursor, "RealCreationDate");
          final int _cursorIndexOfAlbumId = w4.a_2.e(_cursor, "AlbumId");
          final int _cursorIndexOfFileName = w4.a_2.e(_cursor, "FileName");
          final int _cursorIndexOfOriginalPath = w4.a_2.e(_cursor, "OriginalPath");
          final int _cursorIndexOfMimeType = w4.a_2.e(_cursor, "MimeType");
          final int _cursorIndexOfCloudStatus = w4.a_2.e(_cursor, "CloudStatus");
          final int _cursorIndexOfCloudSessionUri = w4.a_2.e(_cursor, "CloudSessionUri");
          final int _cursorIndexOfCloudDownloadUrl = w4.a_2.e(_cursor, "CloudDownloadUrl");
          final int _cursorIndexOfUSN = w4.a_2.e(_cursor, "USN");
          final int _cursorIndexOfMD5Hash = w4.a_2.e(_cursor, "MD5Hash");
          final int _cursorIndexOfProgressPercentage = w4.a_2.e(_cursor, "progressPercentage");
          final int _cursorIndexOfOriginalDisplayName = w4.a_2.e(_cursor, "OriginalDisplayName");
          final int _cursorIndexOfOriginalBucketName = w4.a_2.e(_cursor, "OriginalBucketName");
          // The list is pre-sized to the row count; no matching rows gives an empty list.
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
            _tmpDate = dateConverter.fromTimestamp(_tmpCreationDate);
            final Long _tmpRealCreationDate;
            if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
              _tmpRealCreationDate = null;
            } else {
              _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
            }
            final Date _tmpDate_1;
            _tmpDate_1 = dateConverter.fromTimestamp(_tmpRealCreationDate);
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
            _tmpCloudStatus_1 = cloudStatusConverter.toCloudStatus(_tmpCloudStatus);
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
            // Same argument order as in findFolderByName.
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
        _statement.p();
      }
    });
  }

  @Override
  public Long getFolderParent(final long id) {
    // This selects the ID it was given, so the result is id itself when the row exists and null
    // when it does not.
    final String _sql = "SELECT ID FROM Photos WHERE ID = ?";
    final v_2 _statement = v_2.k(_sql, 1);
    int _argIndex = 1;
    _statement.R0(_argIndex, id);
    database.d();
    final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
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
      _statement.p();
    }
  }

  @Override
  public List<Long> getFolderIds() {
    // This matches statuses 1, 4, 6 and NULL. Status 10 is counted by getFolderCountLive but is
    // not listed here.
    final String _sql = "SELECT ID FROM Photos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL";
    final v_2 _statement = v_2.k(_sql, 0);
    database.d();
    final Cursor _cursor = w4.b_2.b(database, _statement, false, null);
    try {
      // A NULL ID would be added to the list as null rather than skipped.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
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
      _statement.p();
    }
  }
}
