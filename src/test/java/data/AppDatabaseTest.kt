/*
 * Exercises the Room database and its repositories from Robolectric tests. Each test opens the
 * database through openSeeded, which waits for the two default albums to exist. Blocking reads and
 * writes then go through bg, and LiveData results are read with valueOf, which pumps the main
 * looper until a value passing a check arrives. The tests cover the seeded albums, photo and video
 * rows under an album with its count and cover, the media order for each sort field and order, the
 * album list under sort preferences, and removing an album's rows with it.
 */
package data

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import app.library.AlbumMediaRepository
import app.library.AlbumRepository
import app.library.PhotoMediaRepository
import app.library.VideoMediaRepository
import com.evnemex.data.AppDatabase
import kotlinx.coroutines.runBlocking
import model.Album
import model.AlbumSortField
import model.MediaItem
import model.MediaSortField
import model.PhotoItem
import model.SortOrder
import model.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StartFlowTest
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The vault database through the first commit's own classes: AppDatabase.getDatabase, the
 * hand-kept Room implementations (AppDatabase_Impl, AlbumDaoImpl, PhotoDaoImpl, VideoDaoImpl)
 * and AlbumMediaRepository's sort rules.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** Runs [block] off the main thread, as Room refuses blocking queries on it. */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    /** Waits for the two default albums, which DefaultAlbumsCallback inserts on its own thread. */
    private fun openSeeded(): AppDatabase {
        val db = AppDatabase.getDatabase(context)
        // Reading writableDatabase forces Room to open and create the database, which is what
        // starts the default-album insert.
        bg { db.openHelper.writableDatabase }
        // Polls up to 100 times at 50 ms, about 5 seconds, for album 2. If it never appears, the
        // loop simply ends and the caller's own checks fail.
        for (i in 0 until 100) {
            if (bg { db.albumDao.findById(2L) } != null) break
            Thread.sleep(50)
        }
        return db
    }

    /** The value of [live] once Room's query executor has delivered one. */
    private fun <T> valueOf(live: LiveData<T>, accept: (T) -> Boolean = { true }): T {
        // Without an active observer the LiveData stays inactive and Room never runs its query;
        // this empty observer is never removed.
        live.observeForever { }
        for (i in 0 until 100) {
            // Idling the main looper lets queued main-thread posts, such as setting the LiveData
            // value, run before the value is read.
            shadowOf(Looper.getMainLooper()).idle()
            val v = live.value
            // accept lets callers skip earlier values, such as a list delivered before a new row
            // or changed preference shows up.
            if (v != null && accept(v)) return v
            Thread.sleep(50)
        }
        // Reached after about 5 seconds with no accepted value.
        throw AssertionError("no value from LiveData")
    }

    /**
     * The file name is the added time plus .jpg, so added 1_000 gives 1000.jpg. A null created
     * gives a row without a creation date.
     */
    private fun photo(albumId: Int, added: Long, created: Long?, originalPath: String) =
        PhotoItem(0, Date(added), albumId, "$added.jpg", "image/jpeg", created?.let { Date(it) },
            originalPath, null, null, null)

    @Test
    fun createsTheTwoDefaultAlbums() {
        val db = openSeeded()
        val main = bg { db.albumDao.findById(1L) }!!
        val mine = bg { db.albumDao.findById(2L) }!!
        assertEquals("Photos", main.name)
        assertTrue(main.isMainAlbum)
        assertEquals("My album", mine.name)
        assertFalse(mine.isMainAlbum)
        assertEquals(MediaSortField.DateAdded, mine.sortField)
        assertEquals(SortOrder.Descending, mine.sortOrder)
        // getIdByUuid must map the album's uuid back to row id 2.
        assertEquals(2, bg { db.albumDao.getIdByUuid(mine.albumUuid) })

        // The album list query (with its relations) lists both once, main album first.
        val all = valueOf(db.albumDao.getAllAlbums()) { it.size >= 2 }
        assertEquals("Photos", all[0].album.name)
        assertEquals(1, all.count { it.album.isMainAlbum })
        assertEquals(1, all.count { it.album.name == "My album" })
        // The list without the main album.
        val others = valueOf(db.albumDao.getAlbumsExceptMain())
        assertTrue(others.none { it.album.isMainAlbum })
        assertTrue(others.any { it.album.name == "My album" })
    }

    @Test
    fun photoRowShowsUnderItsAlbumWithTheAlbumSort() {
        val db = openSeeded()
        val albumId = bg { db.albumDao.insertAlbum(Album(name = "Trip")) }.toInt()

        // older is added first (1_000) but created later (5_000), and newer is the reverse (2_000,
        // 4_000). Date-added and date-created sorts therefore put the two photos in opposite
        // orders.
        val older = bg { db.photoDao.insertPhoto(photo(albumId, 1_000, 5_000, "/dcim/b.jpg")) }
        val newer = bg { db.photoDao.insertPhoto(photo(albumId, 2_000, 4_000, "/dcim/a.jpg")) }
        // The video is added and created at 3_000, between the photos' times, and its file name
        // 0.mp4 sorts before both photo names.
        val video = bg { db.videoDao.insertVideo(
            VideoItem(0, Date(3_000), albumId, "0.mp4", "video/mp4", Date(3_000), "/dcim/c.mp4",
                null, null, null, 1234)) }

        // Read back through the photo DAO.
        val read = bg { db.photoDao.findById(older) }!!
        assertEquals(albumId, read.albumId)
        assertEquals("/dcim/b.jpg", read.originalPath)
        assertEquals(Date(5_000), read.realCreationDate)
        assertEquals(listOf(older, newer), bg { db.photoDao.getPhotosByAlbum(albumId) }.map { it.id })
        assertEquals(1234L, bg { db.videoDao.findById(video) }!!.duration)

        // The album list counts the album's items and picks its newest item as cover.
        val entry = valueOf(db.albumDao.getAllAlbums()) { list ->
            list.any { it.album.id == albumId && it.album.mediaCount == 3 }
        }.first { it.album.id == albumId }
        assertEquals(video, entry.cover!!.id)
        assertTrue(entry.cover is VideoItem)

        val repository = AlbumMediaRepository(
            PhotoMediaRepository(db.photoDao), VideoMediaRepository(db.videoDao))
        // Stores the sort on the album row, rereads the album so the repository gets the new field
        // and order, then waits for all three items. runBlocking waits for setAlbumSort to finish
        // before the reread.
        fun sorted(field: MediaSortField, order: SortOrder): List<Long> {
            runBlocking { db.albumDao.setAlbumSort(albumId, field, order) }
            val album = bg { db.albumDao.findById(albumId.toLong()) }!!
            assertEquals(field, album.sortField)
            return valueOf(repository.getAlbumMedia(album)) { it.size == 3 }.map(MediaItem::id)
        }

        // New album: date added, newest first.
        assertEquals(listOf(video, newer, older), sorted(MediaSortField.DateAdded, SortOrder.Descending))
        // Added ascending: older 1_000, newer 2_000, video 3_000; descending is that list
        // reversed. Created ascending: video 3_000, newer 4_000, older 5_000. Name ascending as
        // text: 0.mp4, 1000.jpg, 2000.jpg.
        assertEquals(listOf(older, newer, video), sorted(MediaSortField.DateAdded, SortOrder.Ascending))
        // Date created is the file's own date (RealCreationDate).
        assertEquals(listOf(video, newer, older), sorted(MediaSortField.DateCreated, SortOrder.Ascending))
        // Name is the vault file's name ("1000.jpg", "2000.jpg", "0.mp4").
        assertEquals(listOf(video, older, newer), sorted(MediaSortField.Name, SortOrder.Ascending))
    }

    @Test
    fun albumListFollowsTheSortPreferences() {
        val db = openSeeded()
        bg { db.albumDao.insertAlbum(Album(name = "Zeta")) }
        bg { db.albumDao.insertAlbum(Album(name = "Alpha")) }
        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Both preferences are stored as the enums' int values, and commit writes them before the
        // repository reads them.
        prefs.edit().putInt("KEY_ALBUMS_SORT_FIELD", AlbumSortField.Name.value)
            .putInt("KEY_ALBUMS_SORT_ORDER", SortOrder.Ascending.value).commit()
        // Only these names are compared, so any other rows in the list do not affect the check.
        val names = setOf("Zeta", "Alpha", "My album")
        // One LiveData is used for both checks, so the second wait must see the same stream
        // re-sort after the preference changes.
        val albums = AlbumRepository(db.albumDao).getAllAlbums()
        fun shown(expected: List<String>) = valueOf(albums) { list ->
            list.map { it.album.name }.filter { it in names } == expected
        }
        // The main album is not in this list.
        assertTrue(shown(listOf("Alpha", "My album", "Zeta")).none { it.album.isMainAlbum })
        // A changed preference re-sorts the list.
        prefs.edit().putInt("KEY_ALBUMS_SORT_ORDER", SortOrder.Descending.value).commit()
        // Waits for Zeta, My album, Alpha, the descending order, without calling getAllAlbums
        // again.
        shown(listOf("Zeta", "My album", "Alpha"))
    }

    @Test
    fun deletingAnAlbumRemovesItsRows() {
        val db = openSeeded()
        val albumId = bg { db.albumDao.insertAlbum(Album(name = "Gone")) }.toInt()
        val photoId = bg { db.photoDao.insertPhoto(photo(albumId, 1_000, null, "/x/p.jpg")) }
        val videoId = bg { db.videoDao.insertVideo(
            VideoItem(0, Date(), albumId, "v.mp4", "video/mp4", null, null, null, null, null, 1)) }
        assertNotNull(bg { db.photoDao.findById(photoId) })

        // Only the album is deleted; the checks below require its photo and video rows to be gone
        // as well.
        bg { db.albumDao.deleteAlbum(albumId.toLong()) }

        assertNull(bg { db.albumDao.findById(albumId.toLong()) })
        assertNull(bg { db.photoDao.findById(photoId) })
        assertNull(bg { db.videoDao.findById(videoId) })
        assertTrue(bg { db.photoDao.getPhotosByAlbum(albumId) }.isEmpty())
    }
}
