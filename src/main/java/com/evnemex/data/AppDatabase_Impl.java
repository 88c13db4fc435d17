package com.evnemex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;

import u4.s_2;
import u4.u_2;

import app.album.data.AlbumDaoImpl;
import app.album.data.FolderDao;
import app.album.data.ItemDao;
import app.album.data.MediaDao;
import app.album.data.PhotoDaoImpl;
import app.album.data.QueueDao;
import app.album.data.VideoDaoImpl;
import app.album.data.VideoDaoImpl2;

/**
 * Implementation of The [Room Database][androidx.room.RoomDatabase] class for the app
 */
public final class AppDatabase_Impl extends AppDatabase {
  private volatile MediaDao photoDao;

  private volatile QueueDao videoDao;

  private volatile FolderDao albumDao;

  private volatile ItemDao breakInAlertDao;

  @Override
  public MediaDao getMediaDao() {
    // The field is volatile, so a thread that reads it without the lock sees a fully built DAO.
    // The lock is on this and is shared by all four getters. At most one instance is ever created
    // per database.
    if (photoDao != null) {
      return photoDao;
    } else {
      synchronized(this) {
        if(photoDao == null) {
          photoDao = new AlbumDaoImpl(this);
        }
        return photoDao;
      }
    }
  }

  @Override
  public QueueDao getPhotoDao() {
    // This is the same double-checked creation, here building a VideoDaoImpl.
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
  public FolderDao getVideoDao() {
    // This is the same double-checked creation, here building a PhotoDaoImpl.
    if (albumDao != null) {
      return albumDao;
    } else {
      synchronized(this) {
        if(albumDao == null) {
          albumDao = new PhotoDaoImpl(this);
        }
        return albumDao;
      }
    }
  }

  @Override
  public ItemDao getBreakInAlertDao() {
    // This is the same double-checked creation, here building a VideoDaoImpl2.
    if (breakInAlertDao != null) {
      return breakInAlertDao;
    } else {
      synchronized(this) {
        if(breakInAlertDao == null) {
          breakInAlertDao = new VideoDaoImpl2(this);
        }
        return breakInAlertDao;
      }
    }
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> viewTablesMap = new HashMap<String, Set<String>>(0);
    // These table names must match the four created tables. The shadow and view maps are empty
    // because the schema defines no views.
    return new InvalidationTracker(this, shadowTablesMap, viewTablesMap, "Photos","Videos","Albums","BreakInAlert");
  }

  @Override
  protected y4.j_2 h(u4.h_2 config) {
    final u_2 _openCallback = new u_2(config, new u_2.b_2(9) {
      // Creates all tables and indices
      @Override
      public void a(y4.i_2 db) {
        // AlbumId is NOT NULL and references Albums, so every photo must belong to an existing
        // album. Deleting that album deletes the photo. Albums is created later, which SQLite
        // allows because the reference is only checked when rows change.
        db.x("CREATE TABLE IF NOT EXISTS `Photos` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `RealCreationDate` INTEGER, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `OriginalPath` TEXT, `MimeType` TEXT, `CloudStatus` INTEGER, `CloudSessionUri` TEXT, `CloudDownloadUrl` TEXT, `USN` INTEGER, `MD5Hash` TEXT, `progressPercentage` INTEGER, `OriginalDisplayName` TEXT, `OriginalBucketName` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Each cascade delete from Albums looks up child rows by AlbumId. This index lets that
        // lookup, and any per-album query, avoid scanning the whole table.
        db.x("CREATE INDEX IF NOT EXISTS `my_index_pictureAlbumId` ON `Photos` (`AlbumId`)");
        // This matches Photos column for column, plus the leading VideoLength, which must be NOT
        // NULL.
        db.x("CREATE TABLE IF NOT EXISTS `Videos` (`VideoLength` INTEGER NOT NULL, `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `RealCreationDate` INTEGER, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `OriginalPath` TEXT, `MimeType` TEXT, `CloudStatus` INTEGER, `CloudSessionUri` TEXT, `CloudDownloadUrl` TEXT, `USN` INTEGER, `MD5Hash` TEXT, `progressPercentage` INTEGER, `OriginalDisplayName` TEXT, `OriginalBucketName` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.x("CREATE INDEX IF NOT EXISTS `my_index_videoAlbumId` ON `Videos` (`AlbumId`)");
        db.x("CREATE TABLE IF NOT EXISTS `Albums` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `AlbumUUID` TEXT NOT NULL, `IsMainAlbum` INTEGER NOT NULL, `mediaCount` INTEGER NOT NULL, `Album` TEXT, `AlbumHashedPassword` BLOB, `mostRecentPicIdInAlbum` INTEGER, `mostRecentVidIdInAlbum` INTEGER, `CreationDate` INTEGER NOT NULL, `USN` INTEGER, `CloudStatus` INTEGER, `SortField` INTEGER NOT NULL, `SortOrder` INTEGER NOT NULL)");
        db.x("CREATE TABLE IF NOT EXISTS `BreakInAlert` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `FileName` TEXT NOT NULL, `IncorrectPin` INTEGER NOT NULL, `LockType` INTEGER NOT NULL, `Resolved` INTEGER NOT NULL)");
        db.x("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same text as the first hash string passed with this
        // callback, and the two must stay identical. If the schema changes, both need to change
        // together. Row id 42 is the only row this table ever holds, and INSERT OR REPLACE
        // overwrites it rather than adding a second one.
        db.x("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dd675ebc6c109d3a7c2bca163a4c218b')");
      }

      // Drops all tables and notifies the registered callbacks
      @Override
      public void b(y4.i_2 db) {
        // Photos and Videos are dropped before Albums, so no rows still reference Albums when it
        // goes.
        db.x("DROP TABLE IF EXISTS `Photos`");
        db.x("DROP TABLE IF EXISTS `Videos`");
        db.x("DROP TABLE IF EXISTS `Albums`");
        db.x("DROP TABLE IF EXISTS `BreakInAlert`");
        // The callback list may be null. In that case no callback is notified and the tables are
        // still dropped.
        final List<? extends s_2.b_2> _callbacks = AppDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (s_2.b_2 _callback : _callbacks) {
            _callback.b(db);
          }
        }
      }

      // Notifies the registered callbacks that the database was created
      @Override
      public void c(y4.i_2 db) {
        final List<? extends s_2.b_2> _callbacks = AppDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (s_2.b_2 _callback : _callbacks) {
            _callback.a(db);
          }
        }
      }

      // Opens the database with foreign keys enabled and notifies the registered callbacks
      @Override
      public void d(y4.i_2 db) {
        AppDatabase_Impl.this.a = db;
        db.x("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.w(db);
        final List<? extends s_2.b_2> _callbacks = AppDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (s_2.b_2 _callback : _callbacks) {
            _callback.c(db);
          }
        }
      }

      @Override
      public void e(y4.i_2 db) {
      }

      @Override
      public void f(y4.i_2 db) {
        w4.b_2.a(db);
      }

      // Compares the expected schema of every table with the one found in the database
      @Override
      public u_2.c_2 g(
          y4.i_2 db) {
        // These entries must mirror the CREATE statement for Photos exactly. The third argument is
        // true exactly where the column is NOT NULL. The fourth argument is 1 only for ID, the
        // single primary key column. Any difference, including a renamed column, makes the check
        // below fail.
        final HashMap<String, w4.f_2.a_2> _columnsPhotos = new HashMap<String, w4.f_2.a_2>(15);
        _columnsPhotos.put("ID", new w4.f_2.a_2("ID", "INTEGER", true, 1, null, 1));
        _columnsPhotos.put("CreationDate", new w4.f_2.a_2("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsPhotos.put("RealCreationDate", new w4.f_2.a_2("RealCreationDate", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("AlbumId", new w4.f_2.a_2("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsPhotos.put("FileName", new w4.f_2.a_2("FileName", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("OriginalPath", new w4.f_2.a_2("OriginalPath", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("MimeType", new w4.f_2.a_2("MimeType", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("CloudStatus", new w4.f_2.a_2("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("CloudSessionUri", new w4.f_2.a_2("CloudSessionUri", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("CloudDownloadUrl", new w4.f_2.a_2("CloudDownloadUrl", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("USN", new w4.f_2.a_2("USN", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("MD5Hash", new w4.f_2.a_2("MD5Hash", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("progressPercentage", new w4.f_2.a_2("progressPercentage", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("OriginalDisplayName", new w4.f_2.a_2("OriginalDisplayName", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("OriginalBucketName", new w4.f_2.a_2("OriginalBucketName", "TEXT", false, 0, null, 1));
        final HashSet<w4.f_2.c_2> _foreignKeysPhotos = new HashSet<w4.f_2.c_2>(1);
        // The arguments give the delete action (CASCADE) before the update action (NO ACTION),
        // matching the FOREIGN KEY clause in the CREATE statement.
        _foreignKeysPhotos.add(new w4.f_2.c_2("Albums", "CASCADE", "NO ACTION", Arrays.asList("AlbumId"), Arrays.asList("ID")));
        final HashSet<w4.f_2.e_2> _indicesPhotos = new HashSet<w4.f_2.e_2>(1);
        _indicesPhotos.add(new w4.f_2.e_2("my_index_pictureAlbumId", false, Arrays.asList("AlbumId"), Arrays.asList("ASC")));
        final w4.f_2 _infoPhotos = new w4.f_2("Photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos);
        final w4.f_2 _existingPhotos = w4.f_2.a(db, "Photos");
        // Checking stops at the first table that differs. The result then carries both the
        // expected and the found description, and later tables are not checked.
        if (!_infoPhotos.equals(_existingPhotos)) {
          return new u_2.c_2(false, "Photos(com.evnemex.models.PhotoMediaItem).\n"
                  + " Expected:\n" + _infoPhotos + "\n"
                  + " Found:\n" + _existingPhotos);
        }
        // The capacity is 16 rather than 15 because Videos has the extra VideoLength column.
        final HashMap<String, w4.f_2.a_2> _columnsVideos = new HashMap<String, w4.f_2.a_2>(16);
        _columnsVideos.put("VideoLength", new w4.f_2.a_2("VideoLength", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("ID", new w4.f_2.a_2("ID", "INTEGER", true, 1, null, 1));
        _columnsVideos.put("CreationDate", new w4.f_2.a_2("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("RealCreationDate", new w4.f_2.a_2("RealCreationDate", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("AlbumId", new w4.f_2.a_2("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("FileName", new w4.f_2.a_2("FileName", "TEXT", false, 0, null, 1));
        _columnsVideos.put("OriginalPath", new w4.f_2.a_2("OriginalPath", "TEXT", false, 0, null, 1));
        _columnsVideos.put("MimeType", new w4.f_2.a_2("MimeType", "TEXT", false, 0, null, 1));
        _columnsVideos.put("CloudStatus", new w4.f_2.a_2("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("CloudSessionUri", new w4.f_2.a_2("CloudSessionUri", "TEXT", false, 0, null, 1));
        _columnsVideos.put("CloudDownloadUrl", new w4.f_2.a_2("CloudDownloadUrl", "TEXT", false, 0, null, 1));
        _columnsVideos.put("USN", new w4.f_2.a_2("USN", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("MD5Hash", new w4.f_2.a_2("MD5Hash", "TEXT", false, 0, null, 1));
        _columnsVideos.put("progressPercentage", new w4.f_2.a_2("progressPercentage", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("OriginalDisplayName", new w4.f_2.a_2("OriginalDisplayName", "TEXT", false, 0, null, 1));
        _columnsVideos.put("OriginalBucketName", new w4.f_2.a_2("OriginalBucketName", "TEXT", false, 0, null, 1));
        final HashSet<w4.f_2.c_2> _foreignKeysVideos = new HashSet<w4.f_2.c_2>(1);
        _foreignKeysVideos.add(new w4.f_2.c_2("Albums", "CASCADE", "NO ACTION", Arrays.asList("AlbumId"), Arrays.asList("ID")));
        final HashSet<w4.f_2.e_2> _indicesVideos = new HashSet<w4.f_2.e_2>(1);
        _indicesVideos.add(new w4.f_2.e_2("my_index_videoAlbumId", false, Arrays.asList("AlbumId"), Arrays.asList("ASC")));
        final w4.f_2 _infoVideos = new w4.f_2("Videos", _columnsVideos, _foreignKeysVideos, _indicesVideos);
        final w4.f_2 _existingVideos = w4.f_2.a(db, "Videos");
        if (!_infoVideos.equals(_existingVideos)) {
          return new u_2.c_2(false, "Videos(com.evnemex.models.VideoMediaItem).\n"
                  + " Expected:\n" + _infoVideos + "\n"
                  + " Found:\n" + _existingVideos);
        }
        final HashMap<String, w4.f_2.a_2> _columnsAlbums = new HashMap<String, w4.f_2.a_2>(13);
        _columnsAlbums.put("ID", new w4.f_2.a_2("ID", "INTEGER", true, 1, null, 1));
        _columnsAlbums.put("AlbumUUID", new w4.f_2.a_2("AlbumUUID", "TEXT", true, 0, null, 1));
        _columnsAlbums.put("IsMainAlbum", new w4.f_2.a_2("IsMainAlbum", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("mediaCount", new w4.f_2.a_2("mediaCount", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("Album", new w4.f_2.a_2("Album", "TEXT", false, 0, null, 1));
        _columnsAlbums.put("AlbumHashedPassword", new w4.f_2.a_2("AlbumHashedPassword", "BLOB", false, 0, null, 1));
        _columnsAlbums.put("mostRecentPicIdInAlbum", new w4.f_2.a_2("mostRecentPicIdInAlbum", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("mostRecentVidIdInAlbum", new w4.f_2.a_2("mostRecentVidIdInAlbum", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("CreationDate", new w4.f_2.a_2("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("USN", new w4.f_2.a_2("USN", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("CloudStatus", new w4.f_2.a_2("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("SortField", new w4.f_2.a_2("SortField", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("SortOrder", new w4.f_2.a_2("SortOrder", "INTEGER", true, 0, null, 1));
        // Albums declares no foreign keys and no indices, so both sets stay empty. They still take
        // part in the comparison.
        final HashSet<w4.f_2.c_2> _foreignKeysAlbums = new HashSet<w4.f_2.c_2>(0);
        final HashSet<w4.f_2.e_2> _indicesAlbums = new HashSet<w4.f_2.e_2>(0);
        final w4.f_2 _infoAlbums = new w4.f_2("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums);
        final w4.f_2 _existingAlbums = w4.f_2.a(db, "Albums");
        if (!_infoAlbums.equals(_existingAlbums)) {
          return new u_2.c_2(false, "Albums(com.evnemex.models.Album).\n"
                  + " Expected:\n" + _infoAlbums + "\n"
                  + " Found:\n" + _existingAlbums);
        }
        final HashMap<String, w4.f_2.a_2> _columnsBreakInAlert = new HashMap<String, w4.f_2.a_2>(6);
        _columnsBreakInAlert.put("ID", new w4.f_2.a_2("ID", "INTEGER", true, 1, null, 1));
        _columnsBreakInAlert.put("CreationDate", new w4.f_2.a_2("CreationDate", "INTEGER", true, 0, null, 1));
        // Unlike in Photos and Videos, FileName here is NOT NULL, so the third argument is true.
        _columnsBreakInAlert.put("FileName", new w4.f_2.a_2("FileName", "TEXT", true, 0, null, 1));
        _columnsBreakInAlert.put("IncorrectPin", new w4.f_2.a_2("IncorrectPin", "INTEGER", true, 0, null, 1));
        _columnsBreakInAlert.put("LockType", new w4.f_2.a_2("LockType", "INTEGER", true, 0, null, 1));
        _columnsBreakInAlert.put("Resolved", new w4.f_2.a_2("Resolved", "INTEGER", true, 0, null, 1));
        final HashSet<w4.f_2.c_2> _foreignKeysBreakInAlert = new HashSet<w4.f_2.c_2>(0);
        final HashSet<w4.f_2.e_2> _indicesBreakInAlert = new HashSet<w4.f_2.e_2>(0);
        final w4.f_2 _infoBreakInAlert = new w4.f_2("BreakInAlert", _columnsBreakInAlert, _foreignKeysBreakInAlert, _indicesBreakInAlert);
        final w4.f_2 _existingBreakInAlert = w4.f_2.a(db, "BreakInAlert");
        if (!_infoBreakInAlert.equals(_existingBreakInAlert)) {
          return new u_2.c_2(false, "BreakInAlert(com.evnemex.models.BreakInAlert).\n"
                  + " Expected:\n" + _infoBreakInAlert + "\n"
                  + " Found:\n" + _existingBreakInAlert);
        }
        // This is reached only when all four tables match their expected definitions.
        return new u_2.c_2(true, null);
      }
    }, "dd675ebc6c109d3a7c2bca163a4c218b", "5d0c332260e41489676d06c6aeda5cbc");
    final y4.j_2.b_2 _sqliteConfig = y4.j_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final y4.j_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<v4.b_2> j(
      Map<Class<? extends v4.a_2>, v4.a_2> autoMigrationSpecs) {
    // No automatic migrations are declared, so the given specs are not used and a new empty list
    // is returned.
    return new ArrayList<v4.b_2>();
  }

  @Override
  public Set<Class<? extends v4.a_2>> p() {
    // This returns an empty set, matching the empty migration list above.
    final HashSet<Class<? extends v4.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends v4.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    // Keys are the DAO interfaces, and each value is the converter list reported by the
    // implementation built for that interface in the getters above.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MediaDao.class, AlbumDaoImpl.emptyClassList());
    _typeConvertersMap.put(FolderDao.class, PhotoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ItemDao.class, VideoDaoImpl2.emptyClassList());
    _typeConvertersMap.put(QueueDao.class, VideoDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
