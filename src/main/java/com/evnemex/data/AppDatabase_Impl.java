/*
 * Defines the Room database class for the album data, with four tables: Photos, Videos, Albums and
 * BreakInAlert. Each of the four DAOs is built lazily, once, on first request, and is handed this
 * database. createOpenHelper supplies a callback that Room's open helper calls to create, drop,
 * open and validate the schema. createInvalidationTracker names the tables to watch for changes.
 * clearAllTables empties all four tables inside one transaction and then compacts the file.
 */
package com.evnemex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.album.data.AlbumDao;
import app.album.data.AlbumDaoImpl;
import app.album.data.BreakInAlertDao;
import app.album.data.BreakInAlertDaoImpl;
import app.album.data.PhotoDao;
import app.album.data.PhotoDaoImpl;
import app.album.data.VideoDao;
import app.album.data.VideoDaoImpl;

/**
 * Implementation of The [Room Database][androidx.room.RoomDatabase] class for the app
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Lazily created DAO, null until first requested. It is volatile so that an instance assigned
   * inside the lock is fully visible to the unlocked read in the fast path of getAlbumDao.
   */
  private volatile AlbumDao albumDao;

  /**
   * Held and published the same way as albumDao, through getPhotoDao.
   */
  private volatile PhotoDao photoDao;

  /**
   * Held and published the same way as albumDao, through getVideoDao.
   */
  private volatile VideoDao videoDao;

  /**
   * Held and published the same way as albumDao, through getBreakInAlertDao.
   */
  private volatile BreakInAlertDao breakInAlertDao;

  /**
   * Returns the single AlbumDaoImpl for this database by double-checked locking. Once the field is
   * set, callers return it without locking. The first callers race into the synchronized block,
   * and only the first one to enter it constructs the DAO.
   */
  @Override
  public AlbumDao getAlbumDao() {
    if (albumDao != null) {
      return albumDao;
    } else {
      // All four getters lock on this same object, so two threads creating different DAOs at the
      // same moment wait on each other briefly.
      synchronized(this) {
        // A second thread may have created the DAO while this one waited for the lock. Checking
        // again here prevents a second instance from replacing the first.
        if(albumDao == null) {
          albumDao = new AlbumDaoImpl(this);
        }
        return albumDao;
      }
    }
  }

  @Override
  public PhotoDao getPhotoDao() {
    if (photoDao != null) {
      return photoDao;
    } else {
      synchronized(this) {
        if(photoDao == null) {
          photoDao = new PhotoDaoImpl(this);
        }
        return photoDao;
      }
    }
  }

  @Override
  public VideoDao getVideoDao() {
    if (videoDao != null) {
      return videoDao;
    } else {
      synchronized(this) {
        if(videoDao == null) {
          videoDao = new VideoDaoImpl(this);
        }
        return videoDao;
      }
    }
  }

  @Override
  public BreakInAlertDao getBreakInAlertDao() {
    // This is the same double-checked creation, here building a BreakInAlertDaoImpl.
    if (breakInAlertDao != null) {
      return breakInAlertDao;
    } else {
      synchronized(this) {
        if(breakInAlertDao == null) {
          breakInAlertDao = new BreakInAlertDaoImpl(this);
        }
        return breakInAlertDao;
      }
    }
  }

  /**
   * Neither map has entries because the schema has no FTS shadow tables and no views. The tracker
   * therefore observes only the four plain tables listed after them.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTablesMap = new HashMap<String, Set<String>>(0);
    // Only changes to tables named here reach observers. A new table must be added to this list as
    // well as to the create, drop, validate and clear code below.
    return new InvalidationTracker(this, shadowTablesMap, viewTablesMap, "Photos","Videos","Albums","BreakInAlert");
  }

  /**
   * Wraps the schema logic in a RoomOpenHelper and asks the configured factory for the SQLite
   * helper that owns the connection.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The Delegate argument is the schema version Room compares against the file's version to
    // decide whether migrations must run. The two strings after the delegate are the expected
    // identity hash and a legacy hash, which Room matches against the value stored in
    // room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(9) {
      // Creates all tables and indices
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // AlbumId is NOT NULL and references Albums.ID with ON DELETE CASCADE. Deleting an album
        // row therefore removes its photos, provided foreign keys are enabled on the connection,
        // as onOpen does.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Photos` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `RealCreationDate` INTEGER, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `OriginalPath` TEXT, `MimeType` TEXT, `CloudStatus` INTEGER, `CloudSessionUri` TEXT, `CloudDownloadUrl` TEXT, `USN` INTEGER, `MD5Hash` TEXT, `progressPercentage` INTEGER, `OriginalDisplayName` TEXT, `OriginalBucketName` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign key column so that lookups by album and the cascade's search for
        // child rows avoid a full scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `my_index_pictureAlbumId` ON `Photos` (`AlbumId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Videos` (`VideoLength` INTEGER NOT NULL, `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `RealCreationDate` INTEGER, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `OriginalPath` TEXT, `MimeType` TEXT, `CloudStatus` INTEGER, `CloudSessionUri` TEXT, `CloudDownloadUrl` TEXT, `USN` INTEGER, `MD5Hash` TEXT, `progressPercentage` INTEGER, `OriginalDisplayName` TEXT, `OriginalBucketName` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `my_index_videoAlbumId` ON `Videos` (`AlbumId`)");
        // Albums is created after the two tables that reference it. SQLite accepts this because it
        // resolves foreign key targets only when rows are written, not at CREATE time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Albums` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `AlbumUUID` TEXT NOT NULL, `IsMainAlbum` INTEGER NOT NULL, `mediaCount` INTEGER NOT NULL, `Album` TEXT, `AlbumHashedPassword` BLOB, `mostRecentPicIdInAlbum` INTEGER, `mostRecentVidIdInAlbum` INTEGER, `CreationDate` INTEGER NOT NULL, `USN` INTEGER, `CloudStatus` INTEGER, `SortField` INTEGER NOT NULL, `SortOrder` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `BreakInAlert` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `FileName` TEXT NOT NULL, `IncorrectPin` INTEGER NOT NULL, `LockType` INTEGER NOT NULL, `Resolved` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that RoomOpenHelper compares on later opens. INSERT OR REPLACE
        // with a fixed id keeps one row even if this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dd675ebc6c109d3a7c2bca163a4c218b')");
      }

      // Drops all tables and notifies the registered callbacks
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // The child tables Photos and Videos are dropped before Albums, so no cascading delete
        // runs into tables that are still present.
        db.execSQL("DROP TABLE IF EXISTS `Photos`");
        db.execSQL("DROP TABLE IF EXISTS `Videos`");
        db.execSQL("DROP TABLE IF EXISTS `Albums`");
        db.execSQL("DROP TABLE IF EXISTS `BreakInAlert`");
        // Listeners learn through onDestructiveMigration that the data was discarded rather than
        // migrated.
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Notifies the registered callbacks that the database was created
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Opens the database with foreign keys enabled and notifies the registered callbacks
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database reference is stored before any callback runs, so a listener's onOpen can
        // already use this RoomDatabase.
        AppDatabase_Impl.this.mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker needs the opened database to set up its change tracking before
        // queries and observers rely on it.
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Nothing is needed after a migration. Schema checking is handled separately by
      // onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes any FTS synchronisation triggers so that migration statements run without them.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Compares the expected schema of every table with the one found in the database
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the file. The first mismatch ends validation with a message that shows both shapes.
        // The initial map capacity equals the column count and only sizes the map.
        final HashMap<String, TableInfo.Column> _columnsPhotos = new HashMap<String, TableInfo.Column>(15);
        // Column arguments are the name, declared type, NOT NULL flag, position in the primary key
        // (1 for ID, 0 otherwise), default value, and how the column was created.
        _columnsPhotos.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsPhotos.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsPhotos.put("RealCreationDate", new TableInfo.Column("RealCreationDate", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsPhotos.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("OriginalPath", new TableInfo.Column("OriginalPath", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("CloudStatus", new TableInfo.Column("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("CloudSessionUri", new TableInfo.Column("CloudSessionUri", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("CloudDownloadUrl", new TableInfo.Column("CloudDownloadUrl", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("USN", new TableInfo.Column("USN", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("MD5Hash", new TableInfo.Column("MD5Hash", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("progressPercentage", new TableInfo.Column("progressPercentage", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("OriginalDisplayName", new TableInfo.Column("OriginalDisplayName", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("OriginalBucketName", new TableInfo.Column("OriginalBucketName", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotos = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. These must match the CREATE
        // statement exactly for the table to validate.
        _foreignKeysPhotos.add(new TableInfo.ForeignKey("Albums", "CASCADE", "NO ACTION", Arrays.asList("AlbumId"), Arrays.asList("ID")));
        final HashSet<TableInfo.Index> _indicesPhotos = new HashSet<TableInfo.Index>(1);
        // The index is non-unique on AlbumId ascending. Its name must equal the one used in
        // createAllTables, or the equality check below fails.
        _indicesPhotos.add(new TableInfo.Index("my_index_pictureAlbumId", false, Arrays.asList("AlbumId"), Arrays.asList("ASC")));
        final TableInfo _infoPhotos = new TableInfo("Photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos);
        final TableInfo _existingPhotos = TableInfo.read(db, "Photos");
        // TableInfo equality covers columns, foreign keys and indices. Any extra or missing
        // column, changed nullability or renamed index yields a failed result that names the
        // table.
        if (!_infoPhotos.equals(_existingPhotos)) {
          return new RoomOpenHelper.ValidationResult(false, "Photos(com.evnemex.models.PhotoMediaItem).\n"
                  + " Expected:\n" + _infoPhotos + "\n"
                  + " Found:\n" + _existingPhotos);
        }
        final HashMap<String, TableInfo.Column> _columnsVideos = new HashMap<String, TableInfo.Column>(16);
        // VideoLength is declared first in the CREATE statement, but columns are kept in a map, so
        // the order does not affect the comparison.
        _columnsVideos.put("VideoLength", new TableInfo.Column("VideoLength", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsVideos.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("RealCreationDate", new TableInfo.Column("RealCreationDate", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0, null, 1));
        _columnsVideos.put("OriginalPath", new TableInfo.Column("OriginalPath", "TEXT", false, 0, null, 1));
        _columnsVideos.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0, null, 1));
        _columnsVideos.put("CloudStatus", new TableInfo.Column("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("CloudSessionUri", new TableInfo.Column("CloudSessionUri", "TEXT", false, 0, null, 1));
        _columnsVideos.put("CloudDownloadUrl", new TableInfo.Column("CloudDownloadUrl", "TEXT", false, 0, null, 1));
        _columnsVideos.put("USN", new TableInfo.Column("USN", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("MD5Hash", new TableInfo.Column("MD5Hash", "TEXT", false, 0, null, 1));
        _columnsVideos.put("progressPercentage", new TableInfo.Column("progressPercentage", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("OriginalDisplayName", new TableInfo.Column("OriginalDisplayName", "TEXT", false, 0, null, 1));
        _columnsVideos.put("OriginalBucketName", new TableInfo.Column("OriginalBucketName", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideos = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysVideos.add(new TableInfo.ForeignKey("Albums", "CASCADE", "NO ACTION", Arrays.asList("AlbumId"), Arrays.asList("ID")));
        final HashSet<TableInfo.Index> _indicesVideos = new HashSet<TableInfo.Index>(1);
        _indicesVideos.add(new TableInfo.Index("my_index_videoAlbumId", false, Arrays.asList("AlbumId"), Arrays.asList("ASC")));
        final TableInfo _infoVideos = new TableInfo("Videos", _columnsVideos, _foreignKeysVideos, _indicesVideos);
        final TableInfo _existingVideos = TableInfo.read(db, "Videos");
        if (!_infoVideos.equals(_existingVideos)) {
          return new RoomOpenHelper.ValidationResult(false, "Videos(com.evnemex.models.VideoMediaItem).\n"
                  + " Expected:\n" + _infoVideos + "\n"
                  + " Found:\n" + _existingVideos);
        }
        final HashMap<String, TableInfo.Column> _columnsAlbums = new HashMap<String, TableInfo.Column>(13);
        _columnsAlbums.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsAlbums.put("AlbumUUID", new TableInfo.Column("AlbumUUID", "TEXT", true, 0, null, 1));
        _columnsAlbums.put("IsMainAlbum", new TableInfo.Column("IsMainAlbum", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("mediaCount", new TableInfo.Column("mediaCount", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("Album", new TableInfo.Column("Album", "TEXT", false, 0, null, 1));
        // The hashed password is stored as a BLOB and may be null.
        _columnsAlbums.put("AlbumHashedPassword", new TableInfo.Column("AlbumHashedPassword", "BLOB", false, 0, null, 1));
        _columnsAlbums.put("mostRecentPicIdInAlbum", new TableInfo.Column("mostRecentPicIdInAlbum", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("mostRecentVidIdInAlbum", new TableInfo.Column("mostRecentVidIdInAlbum", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("USN", new TableInfo.Column("USN", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("CloudStatus", new TableInfo.Column("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("SortField", new TableInfo.Column("SortField", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("SortOrder", new TableInfo.Column("SortOrder", "INTEGER", true, 0, null, 1));
        // Albums has no foreign keys or indices of its own; empty sets are still required for the
        // comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbums = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbums = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbums = new TableInfo("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums);
        final TableInfo _existingAlbums = TableInfo.read(db, "Albums");
        if (!_infoAlbums.equals(_existingAlbums)) {
          return new RoomOpenHelper.ValidationResult(false, "Albums(com.evnemex.models.Album).\n"
                  + " Expected:\n" + _infoAlbums + "\n"
                  + " Found:\n" + _existingAlbums);
        }
        final HashMap<String, TableInfo.Column> _columnsBreakInAlert = new HashMap<String, TableInfo.Column>(6);
        _columnsBreakInAlert.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsBreakInAlert.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        // Unlike in Photos and Videos, FileName here is NOT NULL, so the flag is true.
        _columnsBreakInAlert.put("FileName", new TableInfo.Column("FileName", "TEXT", true, 0, null, 1));
        _columnsBreakInAlert.put("IncorrectPin", new TableInfo.Column("IncorrectPin", "INTEGER", true, 0, null, 1));
        _columnsBreakInAlert.put("LockType", new TableInfo.Column("LockType", "INTEGER", true, 0, null, 1));
        _columnsBreakInAlert.put("Resolved", new TableInfo.Column("Resolved", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBreakInAlert = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBreakInAlert = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBreakInAlert = new TableInfo("BreakInAlert", _columnsBreakInAlert, _foreignKeysBreakInAlert, _indicesBreakInAlert);
        final TableInfo _existingBreakInAlert = TableInfo.read(db, "BreakInAlert");
        if (!_infoBreakInAlert.equals(_existingBreakInAlert)) {
          return new RoomOpenHelper.ValidationResult(false, "BreakInAlert(com.evnemex.models.BreakInAlert).\n"
                  + " Expected:\n" + _infoBreakInAlert + "\n"
                  + " Found:\n" + _existingBreakInAlert);
        }
        // A successful result is returned only after all four tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dd675ebc6c109d3a7c2bca163a4c218b", "5d0c332260e41489676d06c6aeda5cbc");
    // The database name and the callback come from Room's configuration. Room treats a null name
    // as an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory in the configuration decides which SQLite helper implementation is used.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * assertNotMainThread throws when called from the main thread, because the deletes and the
   * VACUUM below can take a long time.
   */
  @Override
  public void clearAllTables() {
    // RoomDatabase declares this abstract; it empties every table in one transaction. Foreign keys
    // are checked only at commit, so the order of the deletes does not matter.
    super.assertNotMainThread();
    // The writable database is fetched before the transaction so that the same handle can run the
    // checkpoint and VACUUM after the transaction ends.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Photos`");
      _db.execSQL("DELETE FROM `Videos`");
      _db.execSQL("DELETE FROM `Albums`");
      _db.execSQL("DELETE FROM `BreakInAlert`");
      // If any delete throws, this line is skipped and endTransaction rolls all four deletes back
      // together.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction has ended so that the deletions are copied into the main file.
      // The returned cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no automatic migrations; version upgrades depend on whatever migrations the
    // builder was given.
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is empty because no automatic migration needs a spec class.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation needs, so Room can
    // check that the required converters were supplied. Two DAOs report an empty list and two
    // report their own requirements.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AlbumDao.class, AlbumDaoImpl.emptyClassList());
    _typeConvertersMap.put(PhotoDao.class, PhotoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VideoDao.class, VideoDaoImpl.emptyClassList());
    _typeConvertersMap.put(BreakInAlertDao.class, BreakInAlertDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
