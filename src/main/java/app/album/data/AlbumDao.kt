package app.album.data

import androidx.lifecycle.LiveData
import model.Album
import model.AlbumEntry
import model.CloudStatus
import model.MediaSortField
import model.SortOrder

/**
 * Ids are mixed: album and rename lookups take Int, while update, delete and move take Long, so
 * callers must convert.
 */
interface AlbumDao {

    fun update(album: Album)

    fun renamePhoto(id: Int, name: String)

    fun getPhotosInAlbum(id: Int): LiveData<List<AlbumEntry>>

    fun getPhotoList(): LiveData<List<AlbumEntry>>

    fun getPhotos(): LiveData<List<AlbumEntry>>

    fun getPhotoLive(id: Int): LiveData<Album>

    fun updatePhotoData(id: Long, data: CloudStatus)

    fun deletePhoto(id: Long)

    fun clearAll()

    fun moveToAlbum(albumId: Long, usn: Long)

    /**
     * Nullable result, so callers must handle a name with no matching photo.
     */
    fun findByName(name: String): Album?

    fun findById(name: Long): Album?

    fun getPhotoId(id: Album): Long

    fun getPathById(id: Long): String?

    fun getPhotoIds(): List<Int>

    fun deleteByName(name: String)

    fun getIdByUuid(albumUuid: String): Int

    fun removePassword(albumId: Int)

    fun assignPassword(albumId: Int, password: ByteArray?)


    /**
     * Only this call and loadAlbum suspend, so both must run from a coroutine.
     */
    suspend fun insertWithTags(
        albumId: Int,
        sortBy: MediaSortField,
        sortDir: SortOrder
    )

    suspend fun loadAlbum(albumId: Int)

}
