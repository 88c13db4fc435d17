package com.evnemex.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import app.album.data.AlbumDao
import app.album.data.BreakInAlertDao
import app.album.data.PhotoDao
import app.album.data.VideoDao
import app.secure.FileDecryptor
import app.secure.ImageExporter
import app.secure.VideoImageSource
import model.Album
import model.BreakInAlert
import model.MediaSortField
import model.PhotoItem
import model.SortOrder
import model.VideoItem
import app.vault.AppConstants
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Must equal the end version of the last migration added in buildDatabase; raising it without a
 * matching migration makes Room fail to open older files.
 */
@Database(
        entities = [PhotoItem::class, VideoItem::class, Album::class, BreakInAlert::class],
        version = 9
)
/**
 * Two separate database files are in use, one for the unlocked state and one for the locked state.
 * Each is cached separately.
 */
abstract class AppDatabase : RoomDatabase() {

  companion object {
    private var sharedInstance: AppDatabase? = null
    private var privateInstance: AppDatabase? = null

    // Returns the database that matches the current lock state, building it on first use.
    fun getDatabase(context: Context): AppDatabase {
      // The lock state is read on every call, so one caller can get different instances across
      // calls if the state changes in between.
      return synchronized(this) { if (EvneMexApp.requireInstance().isUnlocked) {
        privateInstance
                ?: buildDatabase(context, AppConstants.getDbBackupPath()).also { privateInstance = it }
      } else {
        sharedInstance
                ?: buildDatabase(context, AppConstants.getDbPath()).also { sharedInstance = it }
      } }
    }

    /**
     * This only drops the cached reference. The next call while locked builds a fresh instance
     * from AppConstants.dbPath.
     */
    fun clearSharedInstance() {
      sharedInstance = null
    }

    /**
     * Builds are serialized on the companion object.
     */
    private fun buildDatabase(context: Context, name: String): AppDatabase = synchronized(this) {
      // The application context is used so the database does not hold on to a short-lived context.
      // Room applies the migrations in sequence, e.g. a version 3 file runs 3→4, 4→5 up to 8→9.
      // Every step must be present.
      val callback = DefaultAlbumsCallback(context)
      Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name)
              .addMigrations(migration1To2)
              .addMigrations(migration2To3)
              .addMigrations(migration3To4)
              .addMigrations(migration4To5)
              .addMigrations(migration5To6)
              .addMigrations(migration6To7)
              .addMigrations(migration7To8)
              .addMigrations(migration8To9)
              .addCallback(callback)
              .build()
              .also { callback.database = it }
    }

    // Inserts the default albums when the database is first created.
    private class DefaultAlbumsCallback(private val context: Context) : RoomDatabase.Callback() {
      var database: AppDatabase? = null

      /**
       * Runs only when the database file is newly created, never after an upgrade through the
       * migrations.
       */
      override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        // Seeding runs on its own thread because it goes back through getDatabase and a DAO. That
        // must not happen inside the open that is still creating this database. It seeds the
        // instance this callback was built for.
        Executors.newSingleThreadExecutor().execute { seedDefaultAlbums(context) }
      }

      private fun seedDefaultAlbums(context: Context) {
        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // A missing key reads as false, so seeding goes ahead unless the flag was explicitly
        // stored as true.
        val cloudBackupEnabled = prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)

        // No default albums while the private cloud is enabled and the app is locked.
        if (cloudBackupEnabled && !EvneMexApp.requireInstance().isUnlocked) {
          return
        }

        // Only this album is marked as the main album. Both albums take the current time as their
        // creation date.
        val photosAlbum = Album(
                isMainAlbum = true,
                name = context.getString(R.string.photos),
                creationDate = Date()
        )
        (database ?: getDatabase(context)).albumDao.insertAlbum(photosAlbum)

        val myAlbum = Album(
                isMainAlbum = false,
                name = context.getString(R.string.my_album),
                creationDate = Date()
        )
        (database ?: getDatabase(context)).albumDao.insertAlbum(myAlbum)
      }
    }

    private val migration1To2 =
      object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
          // Creation dates of albums, photos and videos are converted from strings to
          // timestamps. Every photo and video file gets a new random name; rows whose file
          // could not be renamed are not copied.

          // 1. Create the new albums table
          val albumTableCreateSQL =
                  "CREATE TABLE IF NOT EXISTS `AlbumsNew` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `IsMainAlbum` INTEGER NOT NULL, `Album` TEXT, `AlbumHashedPassword` BLOB, `CreationDate` INTEGER NOT NULL, `mostRecentPicIdInAlbum` INTEGER, `mediaCount` INTEGER NOT NULL)"

          // The copy-then-swap approach is used because the column types change, and SQLite cannot
          // alter a column type in place.
          database.execSQL(albumTableCreateSQL)

          // 2. Cursor to read the old table and insert the data to the new table.
          database.query("SELECT * FROM Albums").use { albums ->
            if (albums.moveToFirst()) {
              do {
                // Need to migrate creation date from string to timestamp
                val creationDateStr =
                        albums.getString(albums.getColumnIndex("CreationDate"))
                // A null date becomes the current time in milliseconds. Otherwise the "yyyy-MM-dd
                // HH:mm:ss" text is read in the device's default time zone.
                val creationDate =
                        if (creationDateStr == null) Date().time
                        else {
                          // A fixed locale keeps parsing of digits and separators independent of
                          // the device language.
                          val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                          val date =
                                  try {
                                    sdf.parse(creationDateStr)
                                  } catch (e: ParseException) {
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    null
                                  }

                          // An unparsable date falls back to the current time, as a null one does.
                          (date ?: Date()).time
                        }

                val rowValues = ContentValues()

                // Insert the column one by one and according to the column type

                albums.columnNames.forEachIndexed { columnIndex, _ ->
                  // The old password column is stored into the new one

                  when {
                    // Columns are matched by name, so the old table's column order does not
                    // matter.
                    albums.getColumnName(columnIndex) ==
                            "CreationDate" -> {
                      rowValues.put("CreationDate", creationDate)
                    }
                    albums.getColumnName(columnIndex) == "AlbumPassword" -> {

                      // The old AlbumPassword column has no counterpart by that name in AlbumsNew.
                      // Its bytes are carried over under the new column name.
                      rowValues.put("AlbumHashedPassword", albums.getBlob(columnIndex))
                    }
                    else ->
                            when (albums.getType(columnIndex)) {
                              // Null
                              0 -> rowValues.putNull(albums.columnNames[columnIndex])
                              // Long
                              1 ->
                                      rowValues.put(
                                              albums.columnNames[columnIndex],
                                              albums.getLong(columnIndex)
                                      )
                              // Double
                              2 ->
                                      rowValues.put(
                                              albums.columnNames[columnIndex],
                                              albums.getDouble(columnIndex)
                                      )
                              // String
                              3 ->
                                      rowValues.put(
                                              albums.columnNames[columnIndex],
                                              albums.getString(columnIndex)
                                      )
                              // Blob
                              4 ->
                                      rowValues.put(
                                              albums.columnNames[columnIndex],
                                              albums.getBlob(columnIndex)
                                      )
                              else -> {}
                            }
                  }
                }

                // Finally add media count
                rowValues.put("mediaCount", 0)

                // CONFLICT_FAIL makes a duplicate ID abort the insert rather than replace an
                // existing row.
                database.insert("AlbumsNew", SQLiteDatabase.CONFLICT_FAIL, rowValues)
              } while (albums.moveToNext())
            }
          }

          // 3. drop the old table and rename the new one to match original table
          database.execSQL("DROP TABLE Albums")
          // The rename must happen before PhotosNew and VideosNew are created, because their
          // foreign keys reference the table by the name Albums.
          database.execSQL("ALTER TABLE AlbumsNew RENAME TO Albums")

          // For photos table
          database.execSQL(
                  "CREATE TABLE IF NOT EXISTS `PhotosNew` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `MimeType` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )"
          )

          // Cursor to read the old table and insert the data to the new table.
          database.query("SELECT * FROM Photos").use { photos ->
            if (photos.moveToFirst()) {
              do {
                // Need to migrate creation date from string to timestamp
                val creationDateStr =
                        photos.getString(photos.getColumnIndex("CreationDate"))
                val creationDate =
                        if (creationDateStr == null) Date().time
                        else {
                          val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                          val date: Date? =
                                  try {
                                    sdf.parse(creationDateStr)
                                  } catch (e: ParseException) {
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    null
                                  }

                          // An unparsable date falls back to the current time, as a null one does.
                          (date ?: Date()).time
                        }

                // The type codes 0 to 4 below follow Cursor's FIELD_TYPE_NULL, INTEGER, FLOAT,
                // STRING and BLOB constants.
                val rowValues = ContentValues()

                // The creation date is converted and the ID gets a new file name
                for (columnIndex in photos.columnNames.indices) {
                  when {
                    photos.getColumnName(columnIndex) ==
                            "CreationDate" -> rowValues.put("CreationDate", creationDate)
                    photos.getColumnName(columnIndex) ==
                            "ID" -> { // We need to store a file name for the photo

                      val photoId = photos.getInt(columnIndex)
                      val imageFile = ImageExporter("$photoId.jpg")

                      // Move the file to a random name; the row is skipped if that fails
                      val uuid = UUID.randomUUID().toString()
                      val fName = "$uuid.jpg"

                      // This break leaves only the column loop, not the row loop. The row
                      // continues to the ID check below without an ID.
                      if (!imageFile.rename(fName)) break
                      rowValues.put("FileName", fName)

                      // ID is put only after the file check passes, so its presence marks a row as
                      // safe to copy.
                      rowValues.put("ID", photos.getInt(columnIndex))
                    }
                    else ->
                            when (photos.getType(columnIndex)) {
                              // Null
                              0 -> rowValues.putNull(photos.columnNames[columnIndex])
                              // Long
                              1 ->
                                      rowValues.put(
                                              photos.columnNames[columnIndex],
                                              photos.getLong(columnIndex)
                                      )
                              // Double
                              2 ->
                                      rowValues.put(
                                              photos.columnNames[columnIndex],
                                              photos.getDouble(columnIndex)
                                      )
                              // String
                              3 ->
                                      rowValues.put(
                                              photos.columnNames[columnIndex],
                                              photos.getString(columnIndex)
                                      )
                              // Blob
                              4 ->
                                      rowValues.put(
                                              photos.columnNames[columnIndex],
                                              photos.getBlob(columnIndex)
                                      )
                              else -> {}
                            }
                  }
                }
                // Only rows whose file was renamed are copied
                if (rowValues["ID"] != null)
                        // Rows left without an ID are dropped. Any columns already gathered for
                        // them are discarded.
                        database.insert("PhotosNew", SQLiteDatabase.CONFLICT_FAIL, rowValues)
              } while ((photos.moveToNext()))
            }
          }

          // 3. drop the old table and rename the new one to match original table
          database.execSQL("DROP TABLE Photos")
          database.execSQL("ALTER TABLE PhotosNew RENAME TO Photos")
          // Room checks the migrated schema against the entities when it opens. Table definitions
          // and index names here must match what the Photo and Video entities declare.
          database.execSQL(
                  "CREATE  INDEX `my_index_pictureAlbumId` ON `Photos` (`AlbumId`)"
          )
          database.execSQL(
                  "CREATE TABLE IF NOT EXISTS `VideosNew` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `MimeType` TEXT, `VideoLength` INTEGER NOT NULL, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )"
          )

          // Cursor to read the old table and insert the data to the new table.
          database.query("SELECT * FROM Videos").use { videos ->
            if (videos.moveToFirst()) {
              do {
                // Need to migrate creation date from string to timestamp
                val creationDateStr =
                        videos.getString(videos.getColumnIndex("CreationDate"))

                val creationDate =
                        if (creationDateStr == null) Date().time
                        else {
                          val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                          val date: Date? =
                                  try {
                                    sdf.parse(creationDateStr)
                                  } catch (e: ParseException) {
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    null
                                  }

                          // An unparsable date falls back to the current time, as a null one does.
                          (date ?: Date()).time
                        }

                val rowValues = ContentValues()

                // The creation date is converted and the ID gets a new file name
                for (columnIndex in videos.columnNames.indices) {
                  when {
                    videos.getColumnName(columnIndex) ==
                            "CreationDate" -> rowValues.put("CreationDate", creationDate)
                    videos.getColumnName(columnIndex) ==
                            "ID" -> { // We need to store a file name for the video, and
                      // rename its thumbnail to match

                      val videoId = videos.getInt(columnIndex)
                      val videoFile = FileDecryptor("$videoId.mp4")

                      // Move the files to a random name; the row is skipped if that fails
                      val uuid = UUID.randomUUID().toString()
                      val fName = "$uuid.mp4"

                      // Both the video and its thumbnail must pass. The thumbnail name appends
                      // .jpg to the full video name, e.g. "<uuid>.mp4" gives "<uuid>.mp4.jpg".
                      if (!videoFile.rename(fName) ||
                                      !VideoImageSource(videoId.toString()).rename("$fName.jpg")
                                              .also { if (!it) FileDecryptor(fName).rename("$videoId.mp4") }
                      )
                              // As with photos, this ends only the column loop. The ID stays unset
                              // and the row is skipped below.
                              break
                      rowValues.put("FileName", fName)

                      rowValues.put("ID", videos.getInt(columnIndex))
                    }
                    else ->
                            when (videos.getType(columnIndex)) {
                              // Null
                              0 -> rowValues.putNull(videos.columnNames[columnIndex])
                              // Long
                              1 ->
                                      rowValues.put(
                                              videos.columnNames[columnIndex],
                                              videos.getLong(columnIndex)
                                      )
                              // Double
                              2 ->
                                      rowValues.put(
                                              videos.columnNames[columnIndex],
                                              videos.getDouble(columnIndex)
                                      )
                              // String
                              3 ->
                                      rowValues.put(
                                              videos.columnNames[columnIndex],
                                              videos.getString(columnIndex)
                                      )
                              // Blob
                              4 ->
                                      rowValues.put(
                                              videos.columnNames[columnIndex],
                                              videos.getBlob(columnIndex)
                                      )
                              else -> {}
                            }
                  }
                }
                // Only rows whose files were renamed are copied
                if (rowValues["ID"] != null)
                        database.insert("VideosNew", SQLiteDatabase.CONFLICT_FAIL, rowValues)
              } while ((videos.moveToNext()))
            }
          }

          // 3. drop the old table and rename the new one to match original table
          database.execSQL("DROP TABLE Videos")
          database.execSQL("ALTER TABLE VideosNew RENAME TO Videos")
          // The index is created after the rename so it is attached to the final table name.
          database.execSQL("CREATE INDEX `my_index_videoAlbumId` ON `Videos` (`AlbumId`)")
        }
      }

    private val migration2To3 =
      object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
          // Add RealCreationDate field to photos and videos
          database.execSQL("ALTER TABLE Photos ADD COLUMN RealCreationDate INTEGER")
          // Add OriginalPath field to photos and videos
          database.execSQL("ALTER TABLE Photos ADD COLUMN OriginalPath TEXT")
          // The new columns are nullable, so existing rows get NULL and no default is needed. The
          // main album's name is set to the fixed text 'Photos', not a localized string.
          database.execSQL("ALTER TABLE Videos ADD COLUMN RealCreationDate INTEGER")
          database.execSQL("ALTER TABLE Videos ADD COLUMN OriginalPath TEXT")

          // Set the album name of the main album to Photos
          database.execSQL("UPDATE Albums SET Album = 'Photos' WHERE IsMainAlbum=1")

          // Add most recent video media column
          database.execSQL("ALTER TABLE Albums ADD COLUMN mostRecentVidIdInAlbum INTEGER")
        }
      }

    private val migration3To4 =
      object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
          database.execSQL("ALTER TABLE Photos ADD COLUMN CloudStatus INTEGER")
          database.execSQL("ALTER TABLE Photos ADD COLUMN CloudDownloadUrl TEXT")
          database.execSQL("ALTER TABLE Photos ADD COLUMN CloudSessionUri TEXT")
          database.execSQL("ALTER TABLE Photos ADD COLUMN MD5Hash TEXT")
          database.execSQL("ALTER TABLE Photos ADD COLUMN USN INTEGER")
          database.execSQL("ALTER TABLE Photos ADD COLUMN progressPercentage INTEGER")

          database.execSQL("ALTER TABLE Videos ADD COLUMN CloudStatus INTEGER")
          database.execSQL("ALTER TABLE Videos ADD COLUMN CloudDownloadUrl TEXT")
          database.execSQL("ALTER TABLE Videos ADD COLUMN CloudSessionUri TEXT")
          database.execSQL("ALTER TABLE Videos ADD COLUMN MD5Hash TEXT")
          database.execSQL("ALTER TABLE Videos ADD COLUMN USN INTEGER")
          database.execSQL("ALTER TABLE Videos ADD COLUMN progressPercentage INTEGER")

          database.execSQL("ALTER TABLE Albums ADD COLUMN CloudStatus INTEGER")
          database.execSQL("ALTER TABLE Albums ADD COLUMN USN INTEGER")
          // SQLite refuses to add a NOT NULL column without a non-null default. Each existing row
          // then receives its own random UUID in the loop below.
          database.execSQL(
                  "ALTER TABLE Albums ADD COLUMN AlbumUUID TEXT NOT NULL DEFAULT ''"
          )

          // Generate a UUID for every existing album
          database.query("SELECT ID FROM Albums").use { cursor ->
            if (cursor.moveToFirst()) {
              do {
                // A new UUID is generated per row, so no two existing albums share one.
                val albumUUID = UUID.randomUUID().toString()

                // Update the current record
                database.execSQL(
                        "UPDATE Albums SET AlbumUUID = '$albumUUID' " + "WHERE ID = ${cursor.getString(0)}"
                )
              } while (cursor.moveToNext())
            }
          }
        }
      }

    private val migration4To5 =
      object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
          // Add sort parameter field and store sensible defaults
          database.execSQL(
                  "ALTER TABLE Albums ADD COLUMN SortField INTEGER NOT NULL " +
                          "DEFAULT ${MediaSortField.DateAdded.value}"
          )
          // The defaults are taken from the enum values when this migration runs. Changing those
          // values later does not alter rows that were already migrated.
          database.execSQL(
                  "ALTER TABLE Albums ADD COLUMN SortOrder INTEGER NOT NULL " +
                          "DEFAULT ${SortOrder.Descending.value}"
          )
        }
      }

    private val migration5To6 =
      object : Migration(5, 6) {
        // Rows with a NULL USN, or any other CloudStatus, are left unchanged.
        override fun migrate(database: SupportSQLiteDatabase) {
          // Photos marked as uploaded that have a USN are reset to not uploaded.
          database.execSQL(
                  "UPDATE Photos SET CloudStatus=0 WHERE CloudStatus = 2 AND USN IS NOT NULL"
          )
        }
      }

    private val migration6To7 =
      object : Migration(6, 7) {
        // This migration must stay even though it is empty. Without a 6→7 step, Room has no path
        // for version 6 files and fails to open them.
        override fun migrate(database: SupportSQLiteDatabase) {
          // No schema changes in this version.
        }
      }

    private val migration7To8 =
      object : Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
          // Original display name (from bucket) for video and Photos
          database.execSQL("ALTER TABLE Photos ADD COLUMN OriginalDisplayName TEXT")
          database.execSQL("ALTER TABLE Photos ADD COLUMN OriginalBucketName TEXT")
          database.execSQL("ALTER TABLE Videos ADD COLUMN OriginalDisplayName TEXT")
          database.execSQL("ALTER TABLE Videos ADD COLUMN OriginalBucketName TEXT")
        }
      }

    private val migration8To9 =
      object : Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
          // Only a new table is created, so existing tables and their data are untouched. NOT NULL
          // columns need no defaults because the table starts empty.
          database.execSQL(
                  "CREATE TABLE IF NOT EXISTS `BreakInAlert` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `FileName` TEXT NOT NULL, `IncorrectPin` INTEGER NOT NULL, `LockType` INTEGER NOT NULL, `Resolved` INTEGER NOT NULL)"
          )
        }
      }

  }
  /** Albums. */
  abstract val albumDao: AlbumDao

  /** Break-in alerts. */
  abstract val breakInAlertDao: BreakInAlertDao

  /** Photos. */
  abstract val photoDao: PhotoDao

  /** Videos. */
  abstract val videoDao: VideoDao
}
