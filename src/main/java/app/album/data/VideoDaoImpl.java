/*
 * Stores and reads video rows in the SQLite table Videos through the Room library, turning each
 * row into a VideoItem and each VideoItem back into a row. All sixteen columns are mapped in one
 * fixed order, shared by the insert and update bindings and by every method that reads whole rows,
 * with both date columns passed through DateConverter and the cloud status column through
 * CloudStatusConverter. The small cloud sync updates each go through a shared precompiled
 * statement that is acquired, bound, run inside a transaction and then released for reuse. The
 * list and count methods that return LiveData keep one bound query alive and re-run it whenever
 * the Videos table changes. The other reads run once on the calling thread and return plain
 * values.
 */
package app.album.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import model.CloudStatus;
import model.VideoItem;

import converter.CloudStatusConverter;
import converter.DateConverter;

/**
 * Each instance serves one RoomDatabase. Its adapters and statements are built once in the
 * constructor and reused for the object's whole lifetime, so the column lists and placeholder
 * indexes below must stay in step with the Videos table schema and with each other.
 */
public final class VideoDaoImpl implements VideoDao {
    private final RoomDatabase database;
    /**
     * Builds and binds the INSERT OR REPLACE statement used by insertVideo. Its bind method fills
     * placeholders 1 to 16 in the exact order of the column list in createQuery.
     */
    private final EntityInsertionAdapter<VideoItem> insertAdapter;
    /**
     * These converter instances are used in both directions, toDbValue when binding and
     * fromDbValue when reading, so a value written by this class is read back through the matching
     * conversion.
     */
    private final DateConverter dateConverter = new DateConverter();
    private final CloudStatusConverter statusConverter = new CloudStatusConverter();
    /**
     * Matches the target row by ID, so updating an item whose ID has no row changes nothing and
     * raises no error.
     */
    private final EntityDeletionOrUpdateAdapter<VideoItem> updateAdapter;
    /**
     * Each SharedSQLiteStatement compiles its SQL once and hands the compiled statement out
     * through acquire(). Every caller must call release() in a finally block so that the next
     * caller can reuse it.
     */
    private final SharedSQLiteStatement deleteStatement;
    /**
     * Each statement field from here down holds one fixed SQL text. The method that uses it binds
     * the placeholders in the order they appear in that text.
     */
    private final SharedSQLiteStatement clearCloudInfoStatement;
    private final SharedSQLiteStatement clearFailedCloudInfoStatement;
    private final SharedSQLiteStatement updateCloudStatusStatement;
    private final SharedSQLiteStatement updateDownloadInfoStatement;
    private final SharedSQLiteStatement resetUsnAndMd5Statement;
    private final SharedSQLiteStatement updateUsnStatement;
    private final SharedSQLiteStatement updateCloudSessionUriStatement;
    private final SharedSQLiteStatement updateProgressStatement;

    /**
     * Nothing here touches the database. The anonymous subclasses only supply SQL text and binding
     * code, and the library compiles each statement when it is first acquired.
     */
    public VideoDaoImpl(RoomDatabase database) {
        this.database = database;
        // Writes a whole VideoItem as one row, with index 1 bound to VideoLength and index 16 to
        // OriginalBucketName, following the column list in the query.
        this.insertAdapter = new EntityInsertionAdapter<VideoItem>(database) {
            @Override
            protected String createQuery() {
                // An ID of 0 is stored as NULL so that SQLite assigns a new row id
                return "INSERT OR REPLACE INTO `Videos` (`VideoLength`,`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Each nullable object field is checked before binding because bindString and bindLong
            // need a value, and a null field is written as SQL NULL instead. Duration, ID and
            // AlbumId are bound with no null check.
            @Override
            protected void bind(SupportSQLiteStatement statement, VideoItem entity) {
                statement.bindLong(1, entity.getDuration());
                // An ID of 0 becomes NULL through nullif in the SQL. Any other value either
                // creates a row with that ID or, through OR REPLACE, removes the row already
                // holding it and writes this one in its place.
                statement.bindLong(2, entity.getId());
                Long _tmp;
                // The date is converted first and only the converted value is tested, so the
                // converter's result alone decides whether position 3 gets bindNull or bindLong.
                _tmp = dateConverter.toDbValue(entity.getCreationDate());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp);
                }
                Long _tmp_1;
                _tmp_1 = dateConverter.toDbValue(entity.getRealCreationDate());
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, _tmp_1);
                }
                // AlbumId is widened to long for binding, while every read in this class takes it
                // back with getInt.
                statement.bindLong(5, entity.getAlbumId());
                if (entity.getFileName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getFileName());
                }
                if (entity.getOriginalPath() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getOriginalPath());
                }
                if (entity.getMimeType() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getMimeType());
                }
                Integer _tmp_2;
                // The enum goes through CloudStatusConverter into the Integer form that the SQL in
                // this class compares with literal values such as 0, 3 and 10.
                _tmp_2 = statusConverter.toDbValue(entity.getCloudStatus());
                if (_tmp_2 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_2);
                }
                if (entity.getCloudSessionUri() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getCloudSessionUri());
                }
                if (entity.getCloudDownloadUrl() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getCloudDownloadUrl());
                }
                // USN is a boxed Long on the item, so a missing value is stored as NULL rather
                // than 0.
                if (entity.getUsn() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, entity.getUsn());
                }
                if (entity.getMd5Hash() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getMd5Hash());
                }
                // Progress is stored exactly as given. No range check is made here, so any int
                // value reaches the column.
                if (entity.getProgressPercentage() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getProgressPercentage());
                }
                if (entity.getOriginalDisplayName() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getOriginalDisplayName());
                }
                if (entity.getOriginalBucketName() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getOriginalBucketName());
                }
            }
        };
        // UPDATE OR ABORT makes a constraint violation fail the statement and undo its change
        // instead of replacing another row. The sixteen SET bindings mirror the insert ones, and a
        // seventeenth feeds the WHERE clause.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<VideoItem>(database) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `Videos` SET `VideoLength` = ?,`ID` = ?,`CreationDate` = ?,`RealCreationDate` = ?,`AlbumId` = ?,`FileName` = ?,`OriginalPath` = ?,`MimeType` = ?,`CloudStatus` = ?,`CloudSessionUri` = ?,`CloudDownloadUrl` = ?,`USN` = ?,`MD5Hash` = ?,`progressPercentage` = ?,`OriginalDisplayName` = ?,`OriginalBucketName` = ? WHERE `ID` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, VideoItem entity) {
                // Positions 1 to 16 follow the SET list in the same order as the insert adapter,
                // so a column added to one must be added to the other at the same place.
                statement.bindLong(1, entity.getDuration());
                // ID is written back with the same value it is matched on at position 17, so the
                // update keeps the row's key unchanged.
                statement.bindLong(2, entity.getId());
                Long _tmp;
                _tmp = dateConverter.toDbValue(entity.getCreationDate());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp);
                }
                Long _tmp_1;
                _tmp_1 = dateConverter.toDbValue(entity.getRealCreationDate());
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, _tmp_1);
                }
                statement.bindLong(5, entity.getAlbumId());
                if (entity.getFileName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getFileName());
                }
                if (entity.getOriginalPath() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getOriginalPath());
                }
                if (entity.getMimeType() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getMimeType());
                }
                Integer _tmp_2;
                _tmp_2 = statusConverter.toDbValue(entity.getCloudStatus());
                if (_tmp_2 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_2);
                }
                if (entity.getCloudSessionUri() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getCloudSessionUri());
                }
                if (entity.getCloudDownloadUrl() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getCloudDownloadUrl());
                }
                if (entity.getUsn() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, entity.getUsn());
                }
                if (entity.getMd5Hash() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getMd5Hash());
                }
                if (entity.getProgressPercentage() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getProgressPercentage());
                }
                if (entity.getOriginalDisplayName() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getOriginalDisplayName());
                }
                if (entity.getOriginalBucketName() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getOriginalBucketName());
                }
                // The WHERE placeholder takes the item's own ID, which selects the row that the
                // sixteen SET values overwrite.
                statement.bindLong(17, entity.getId());
            }
        };
        // Removes at most one row, since it matches on ID.
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Videos WHERE ID = ?";
                return _query;
            }
        };
        // Has no WHERE clause, so it resets the five cloud columns on every row in the table.
        // progressPercentage is left as it was.
        this.clearCloudInfoStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL";
                return _query;
            }
        };
        // Same reset as the statement above, limited to rows whose stored status is 10.
        this.clearFailedCloudInfoStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL WHERE CloudStatus = 10";
                return _query;
            }
        };
        // Changing the status also sets CloudSessionUri and progressPercentage to NULL, so no
        // status change through setCloudStatus leaves a session URI or progress value on the row.
        this.updateCloudStatusStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudSessionUri = NULL, progressPercentage = NULL, CloudStatus = ? WHERE ID = ?";
                return _query;
            }
        };
        // Sets status 0 and stores URL, USN and hash in one statement, clearing the session URI
        // and progress. The four placeholders are URL, USN, MD5 and ID, in that order.
        this.updateDownloadInfoStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = ?, USN = ?, MD5Hash = ? WHERE ID = ?";
                return _query;
            }
        };
        // Like the statement above, but it leaves CloudDownloadUrl, CloudSessionUri and
        // progressPercentage untouched. The missing space in ID =? is still valid SQL.
        this.resetUsnAndMd5Statement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudStatus = 0, USN = ?, MD5Hash = ? WHERE ID =?";
                return _query;
            }
        };
        // Touches only the status and USN. MD5Hash and CloudDownloadUrl keep their earlier values.
        this.updateUsnStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudStatus = 0, USN = ? WHERE ID = ?";
                return _query;
            }
        };
        // Changes only the session URI, so the status and progress of the row stay as they were.
        this.updateCloudSessionUriStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET CloudSessionUri = ? WHERE ID = ?";
                return _query;
            }
        };
        // Changes only the progress column and no other cloud field.
        this.updateProgressStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Videos SET progressPercentage = ? WHERE ID = ?";
                return _query;
            }
        };
    }

    // Type converter classes this DAO requires; there are none.
    public static List<Class<?>> emptyClassList() {
        // Collections.emptyList returns an immutable list, so callers cannot add to it.
        return Collections.emptyList();
    }

    /**
     * Writes the session URI of one row, or clears it when uri is null. An ID with no row makes
     * the update match nothing, and no error is raised.
     */
    @Override
    public void setCloudSessionUri(long itemId, String uri) {
        // A Room check that throws when this blocking call is made inside a suspending
        // transaction. It runs before any statement is taken, so a failing call holds nothing.
        this.database.assertNotSuspendingTransaction();
        // Acquire returns the shared compiled statement. Both placeholders are bound below before
        // execution, so values left over from the previous caller are always overwritten.
        SupportSQLiteStatement stmt = this.updateCloudSessionUriStatement.acquire();
        if (uri == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, uri);
        }
        stmt.bindLong(2, itemId);
        // The outer try makes sure the statement is released even if beginTransaction itself
        // throws.
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                // If executeUpdateDelete throws, this line is skipped and endTransaction rolls the
                // change back.
                this.database.setTransactionSuccessful();
            } finally {
                // Ending the outermost transaction also lets Room's invalidation tracker notice
                // the write to Videos, which makes the LiveData queries in this class run again.
                this.database.endTransaction();
            }
        } finally {
            // Releasing after the transaction has ended lets the next caller reuse the compiled
            // statement.
            this.updateCloudSessionUriStatement.release(stmt);
        }
    }

    @Override
    public void setProgress(long itemId, Integer progress) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateProgressStatement.acquire();
        if (progress == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindLong(1, progress);
        }
        // The row ID is placeholder 2, after the progress value.
        stmt.bindLong(2, itemId);
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateProgressStatement.release(stmt);
        }
    }

    @Override
    public void moveToAlbum(long newAlbumId, List<Long> itemIds) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // SQLite matches column names without regard to case, so albumId here updates the AlbumId
        // column.
        _stringBuilder.append("UPDATE Videos SET albumId = ");
        _stringBuilder.append("?");
        _stringBuilder.append("  WHERE ID in (");
        // With an empty list the clause becomes IN (), which SQLite accepts and which matches no
        // row, so nothing is moved.
        final int _inputSize = itemIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        // The new album is always placeholder 1, so the id placeholders start at 2.
        _stmt.bindLong(_argIndex, newAlbumId);
        _argIndex = 2;
        for (Long _item : itemIds) {
            // A null id is bound as NULL. ID IN (NULL) is never true, so that entry moves no row
            // while the other ids still apply.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // The statement runs inside a transaction, so the listed rows either all move or, on
        // failure, none do, and the write also triggers the invalidation tracker.
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public VideoItem findByFileName(String name) {
        final String _sql = "SELECT * FROM Videos WHERE FileName = ?";
        // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument. The finally
        // block returns it to the pool with release().
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        this.database.assertNotSuspendingTransaction();
        // false means the cursor is used as returned rather than copied, and null means the query
        // has no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read.
            // getColumnIndexOrThrow throws if a column is absent, so a schema without one of these
            // names fails here instead of yielding partly filled items.
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
            final int _cursorIndexOfAlbumID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
            final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
            final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfMd5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
            final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
            final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
            final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
            final VideoItem _result;
            // Only the first row is read. moveToFirst returns false on an empty result, which
            // gives null.
            if (_cursor.moveToFirst()) {
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpCreationDate;
                // isNull is tested first because getLong cannot report an SQL NULL, so only that
                // test lets the converter receive null for a missing date.
                if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                    _tmpCreationDate = null;
                } else {
                    _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
                }
                final Date _tmpCreationDate_1;
                _tmpCreationDate_1 = dateConverter.fromDbValue(_tmpCreationDate);
                final Long _tmpRealCreationDate;
                if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
                    _tmpRealCreationDate = null;
                } else {
                    _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
                }
                final Date _tmpRealCreationDate_1;
                _tmpRealCreationDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
                final int _tmpAlbumID;
                // AlbumId is read with getInt, matching the int album parameters and the int
                // result of getAlbumId.
                _tmpAlbumID = _cursor.getInt(_cursorIndexOfAlbumID);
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
                // Same NULL test as for the dates, so a NULL status reaches statusConverter as a
                // null Integer rather than 0.
                if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                    _tmpCloudStatus = null;
                } else {
                    _tmpCloudStatus = _cursor.getInt(_cursorIndexOfCloudStatus);
                }
                final CloudStatus _tmpCloudStatus_1;
                _tmpCloudStatus_1 = statusConverter.fromDbValue(_tmpCloudStatus);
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
                // The constructor takes eleven values in its own order, not the column order: id,
                // creation date, album id, file name, MIME type, real creation date, original
                // path, status, display name, bucket name and duration. Keep both sides in step if
                // either changes.
                _result = new VideoItem(_tmpId, _tmpCreationDate_1, _tmpAlbumID, _tmpFileName, _tmpMimeType, _tmpRealCreationDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName, _tmpDuration);
                final String _tmpCloudSessionUri;
                if (_cursor.isNull(_cursorIndexOfCloudSessionUri)) {
                    _tmpCloudSessionUri = null;
                } else {
                    _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
                }
                // The remaining five columns are not constructor arguments, so they are set
                // afterwards through setters.
                _result.setCloudSessionUri(_tmpCloudSessionUri);
                final String _tmpCloudDownloadUrl;
                if (_cursor.isNull(_cursorIndexOfCloudDownloadUrl)) {
                    _tmpCloudDownloadUrl = null;
                } else {
                    _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
                }
                _result.setCloudDownloadUrl(_tmpCloudDownloadUrl);
                final Long _tmpUsn;
                if (_cursor.isNull(_cursorIndexOfUsn)) {
                    _tmpUsn = null;
                } else {
                    _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                }
                _result.setUsn(_tmpUsn);
                final String _tmpMd5Hash;
                if (_cursor.isNull(_cursorIndexOfMd5Hash)) {
                    _tmpMd5Hash = null;
                } else {
                    _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
                }
                _result.setMd5Hash(_tmpMd5Hash);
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
            // The cursor is closed before the pooled query is released, and both happen even when
            // reading throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<VideoItem>> getVideosByAlbumLive(int albumId) {
        // CloudStatus != 3 alone would drop rows with a NULL status, because NULL != 3 is NULL and
        // WHERE treats that as false, so the IS NULL test keeps them. For rows with statuses NULL,
        // 0 and 3, the first two are returned.
        final String _sql = "SELECT * FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
        // The query is bound once here and shared by every run of the callable below, so the album
        // argument stays fixed for this LiveData's lifetime.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, albumId);
        // Naming Videos makes the invalidation tracker re-run the callable after writes to that
        // table. false means the read is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Videos" }, false, new Callable<List<VideoItem>>() {
            @Override
            public List<VideoItem> call() {
                // This runs later, on the thread the LiveData computes on, which is why no
                // assertNotSuspendingTransaction check appears here.
                final Cursor _cursor = DBUtil.query(VideoDaoImpl.this.database, _statement, false, null);
                try {
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
                    final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
                    final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
                    final int _cursorIndexOfAlbumID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
                    final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
                    final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
                    final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
                    final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
                    final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
                    final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
                    final int _cursorIndexOfMd5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
                    final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
                    final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
                    final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
                    // Sized from getCount, so the list does not grow as rows are added. An empty
                    // result gives an empty list, never null.
                    final List<VideoItem> _result = new ArrayList<VideoItem>(_cursor.getCount());
                    // moveToNext starts before the first row, so the loop visits every row once,
                    // and an empty cursor leaves the list empty.
                    while (_cursor.moveToNext()) {
                        final VideoItem _item;
                        final long _tmpDuration;
                        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final Long _tmpCreationDate;
                        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                            _tmpCreationDate = null;
                        } else {
                            _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
                        }
                        final Date _tmpCreationDate_1;
                        _tmpCreationDate_1 = dateConverter.fromDbValue(_tmpCreationDate);
                        final Long _tmpRealCreationDate;
                        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
                            _tmpRealCreationDate = null;
                        } else {
                            _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
                        }
                        final Date _tmpRealCreationDate_1;
                        _tmpRealCreationDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
                        final int _tmpAlbumID;
                        _tmpAlbumID = _cursor.getInt(_cursorIndexOfAlbumID);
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
                        _tmpCloudStatus_1 = statusConverter.fromDbValue(_tmpCloudStatus);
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
                        // Same eleven-value constructor order as in findByFileName, with the other
                        // five columns set through setters below.
                        _item = new VideoItem(_tmpId, _tmpCreationDate_1, _tmpAlbumID, _tmpFileName, _tmpMimeType, _tmpRealCreationDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName, _tmpDuration);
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
                        final Long _tmpUsn;
                        if (_cursor.isNull(_cursorIndexOfUsn)) {
                            _tmpUsn = null;
                        } else {
                            _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                        }
                        _item.setUsn(_tmpUsn);
                        final String _tmpMd5Hash;
                        if (_cursor.isNull(_cursorIndexOfMd5Hash)) {
                            _tmpMd5Hash = null;
                        } else {
                            _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
                        }
                        _item.setMd5Hash(_tmpMd5Hash);
                        final Integer _tmpProgressPercentage;
                        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
                            _tmpProgressPercentage = null;
                        } else {
                            _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
                        }
                        _item.setProgressPercentage(_tmpProgressPercentage);
                        // Rows are added in cursor order. The query has no ORDER BY, so no
                        // particular order is promised.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed on each run. The query itself must outlive every
                    // run and is released in finalize below.
                    _cursor.close();
                }
            }

            // The query is released once the LiveData's callable is garbage collected
            @Override
            protected void finalize() {
                // Releasing here returns the query to the pool only when the callable is
                // collected, so its binding stays valid for every run until then.
                _statement.release();
            }
        });
    }

    @Override
    public Long getIdIfExists(long itemId) {
        final String _sql = "SELECT ID FROM Videos WHERE ID = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, itemId);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Long _result;
            // An empty cursor means no row has this ID, which is the null case the caller checks
            // for.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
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
     * Uses the same filter as getVideosByAlbumLive, but runs once on the calling thread and returns
     * a plain list, which is empty when nothing matches.
     */
    @Override
    public List<VideoItem> getVideosByAlbum(int albumId) {
        // Keep this SQL identical to the text in getVideosByAlbumLive, or the one-shot and live
        // views of an album will list different rows.
        final String _sql = "SELECT * FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, albumId);
        this.database.assertNotSuspendingTransaction();
        // The cursor is read fully before returning, so the result does not depend on the cursor
        // after it is closed.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
            final int _cursorIndexOfAlbumID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
            final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
            final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfMd5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
            final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
            final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
            final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
            // As in the live version, the result is an empty list rather than null when nothing
            // matches.
            final List<VideoItem> _result = new ArrayList<VideoItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final VideoItem _item;
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpCreationDate;
                if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                    _tmpCreationDate = null;
                } else {
                    _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
                }
                final Date _tmpCreationDate_1;
                _tmpCreationDate_1 = dateConverter.fromDbValue(_tmpCreationDate);
                final Long _tmpRealCreationDate;
                if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
                    _tmpRealCreationDate = null;
                } else {
                    _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
                }
                final Date _tmpRealCreationDate_1;
                _tmpRealCreationDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
                final int _tmpAlbumID;
                _tmpAlbumID = _cursor.getInt(_cursorIndexOfAlbumID);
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
                _tmpCloudStatus_1 = statusConverter.fromDbValue(_tmpCloudStatus);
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
                // Same eleven-value constructor order as the other readers. The five setter-only
                // columns follow.
                _item = new VideoItem(_tmpId, _tmpCreationDate_1, _tmpAlbumID, _tmpFileName, _tmpMimeType, _tmpRealCreationDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName, _tmpDuration);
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
                final Long _tmpUsn;
                if (_cursor.isNull(_cursorIndexOfUsn)) {
                    _tmpUsn = null;
                } else {
                    _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                }
                _item.setUsn(_tmpUsn);
                final String _tmpMd5Hash;
                if (_cursor.isNull(_cursorIndexOfMd5Hash)) {
                    _tmpMd5Hash = null;
                } else {
                    _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
                }
                _item.setMd5Hash(_tmpMd5Hash);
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

    @Override
    public int getAlbumId(long itemId) {
        final String _sql = "SELECT AlbumId FROM Videos WHERE ID = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, itemId);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                // Column 0 is AlbumId, the only column selected.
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

    @Override
    public void setCloudStatus(long itemId, CloudStatus status) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateCloudStatusStatement.acquire();
        final Integer _tmp;
        _tmp = statusConverter.toDbValue(status);
        if (_tmp == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindLong(1, _tmp);
        }
        // The row ID goes to placeholder 2, after the status value.
        stmt.bindLong(2, itemId);
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateCloudStatusStatement.release(stmt);
        }
    }

    @Override
    public void markUploaded(long itemId, String url, long usn, String md5) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateDownloadInfoStatement.acquire();
        if (url == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, url);
        }
        stmt.bindLong(2, usn);
        if (md5 == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, md5);
        }
        // Placeholder 4 is the WHERE ID, after URL, USN and MD5.
        stmt.bindLong(4, itemId);
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateDownloadInfoStatement.release(stmt);
        }
    }

    @Override
    public List<Long> getIdsToUpload() {
        final String _sql = "SELECT ID FROM Videos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL";
        // Zero arguments, since the statuses are written into the SQL text.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                // The null check keeps the list element type Long and mirrors the other
                // single-column reads.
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

    @Override
    public void updateVideo(VideoItem item) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle returns the number of rows changed, and that count is discarded here.
            this.updateAdapter.handle(item);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void markSynced(long itemId, long usn) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateUsnStatement.acquire();
        // USN is placeholder 1 and the row ID placeholder 2, matching the SQL text.
        stmt.bindLong(1, usn);
        stmt.bindLong(2, itemId);
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateUsnStatement.release(stmt);
        }
    }

    @Override
    public void clearTooLargeCloudInfo() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.clearFailedCloudInfoStatement.acquire();
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.clearFailedCloudInfoStatement.release(stmt);
        }
    }

    @Override
    public LiveData<Integer> countSynced() {
        final String _sql = "SELECT COUNT(*) FROM Videos WHERE CloudStatus = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Videos" }, false, new Callable<Integer>() {
            @Override
            public Integer call() {
                final Cursor _cursor = DBUtil.query(VideoDaoImpl.this.database, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) always yields exactly one non-null row, so the null branches are
                    // not reached for this query, and an empty table gives 0.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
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
                // Released only when the callable is collected, since every run reuses this query.
                _statement.release();
            }
        });
    }

    @Override
    public long insertVideo(VideoItem item) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        long _result;
        try {
            // insertAndReturnId acquires and releases the adapter's own shared statement and
            // returns the rowid SQLite reports for this insert.
            _result = this.insertAdapter.insertAndReturnId(item);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return _result;
    }

    @Override
    public void clearAllCloudInfo() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.clearCloudInfoStatement.acquire();
        try {
            this.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.clearCloudInfoStatement.release(_stmt);
        }
    }

    @Override
    public void deleteVideo(long itemId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        int _argIndex = 1;
        // The ID is the only placeholder, so _argIndex stays at 1.
        _stmt.bindLong(_argIndex, itemId);
        try {
            this.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.deleteStatement.release(_stmt);
        }
    }

    @Override
    public void markDownloaded(long itemId, long usn, String md5) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.resetUsnAndMd5Statement.acquire();
        stmt.bindLong(1, usn);
        if (md5 == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, md5);
        }
        // Placeholder 3 is the row ID, after USN and MD5.
        stmt.bindLong(3, itemId);
        try {
            this.database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.resetUsnAndMd5Statement.release(stmt);
        }
    }

    @Override
    public VideoItem findById(long itemId) {
        final String _sql = "SELECT * FROM Videos WHERE ID = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, itemId);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
            final int _cursorIndexOfAlbumID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
            final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
            final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfMd5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
            final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
            final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
            final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
            final VideoItem _result;
            // ID is matched exactly, so at most one row is expected and only the first is read.
            if (_cursor.moveToFirst()) {
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpCreationDate;
                if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                    _tmpCreationDate = null;
                } else {
                    _tmpCreationDate = _cursor.getLong(_cursorIndexOfCreationDate);
                }
                final Date _tmpCreationDate_1;
                _tmpCreationDate_1 = dateConverter.fromDbValue(_tmpCreationDate);
                final Long _tmpRealCreationDate;
                if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
                    _tmpRealCreationDate = null;
                } else {
                    _tmpRealCreationDate = _cursor.getLong(_cursorIndexOfRealCreationDate);
                }
                final Date _tmpRealCreationDate_1;
                _tmpRealCreationDate_1 = dateConverter.fromDbValue(_tmpRealCreationDate);
                final int _tmpAlbumID;
                _tmpAlbumID = _cursor.getInt(_cursorIndexOfAlbumID);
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
                _tmpCloudStatus_1 = statusConverter.fromDbValue(_tmpCloudStatus);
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
                // Eleven-value constructor in its own order. CloudSessionUri, CloudDownloadUrl,
                // USN, MD5Hash and progress are set through setters below.
                _result = new VideoItem(_tmpId, _tmpCreationDate_1, _tmpAlbumID, _tmpFileName, _tmpMimeType, _tmpRealCreationDate_1, _tmpOriginalPath, _tmpCloudStatus_1, _tmpOriginalDisplayName, _tmpOriginalBucketName, _tmpDuration);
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
                final Long _tmpUsn;
                if (_cursor.isNull(_cursorIndexOfUsn)) {
                    _tmpUsn = null;
                } else {
                    _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                }
                _result.setUsn(_tmpUsn);
                final String _tmpMd5Hash;
                if (_cursor.isNull(_cursorIndexOfMd5Hash)) {
                    _tmpMd5Hash = null;
                } else {
                    _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
                }
                _result.setMd5Hash(_tmpMd5Hash);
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
     * Live count over CloudStatus NULL, 1, 4, 6 or 10. This is the set used in getIdsToUpload plus
     * 10, so the two disagree by the rows with status 10.
     */
    @Override
    public LiveData<Integer> countUnsynced() {
        // Next to countSynced, this splits rows by status: rows counted here, rows with 0 counted
        // there, and rows with status 3 or any unlisted value in neither count.
        final String _sql = "SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Videos is the only table watched, so the count refreshes after any committed write to
        // it, including ones that leave the count unchanged.
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Videos" }, false, new Callable<Integer>() {
            @Override
            public Integer call() {
                final Cursor _cursor = DBUtil.query(VideoDaoImpl.this.database, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            // COUNT(*) is never NULL, so this branch always runs when the cursor
                            // has its single row.
                            _result = _cursor.getInt(0);
                        }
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

    @Override
    public LiveData<Integer> countAll() {
        final String _sql = "SELECT COUNT(*) FROM Videos";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Videos" }, false, new Callable<Integer>() {
            @Override
            public Integer call() {
                final Cursor _cursor = DBUtil.query(VideoDaoImpl.this.database, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            // An empty table gives 0 here rather than null, because COUNT(*) still
                            // returns one row.
                            _result = _cursor.getInt(0);
                        }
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
                // Same rule as the other counts: the shared query is released only when the
                // callable is collected.
                _statement.release();
            }
        });
    }
}
