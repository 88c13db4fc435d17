package app.album.data

import androidx.lifecycle.LiveData
import app.album.model.Album
import app.album.model.AlbumEntry
import app.album.model.CloudStatus
import app.album.model.MediaSortField
import app.album.model.SortOrder

/**
 * Ids are mixed: album and rename lookups take Int, while update, delete and move take Long, so
 * callers must convert.
 */
interface MediaDao {

    fun insertPhoto(photo: Album)

    fun renamePhoto(id: Int, name: String)

    fun getPhotosInAlbum(id: Int): LiveData<List<AlbumEntry>>

    fun getPhotoList(): LiveData<List<AlbumEntry>>

    fun getAllPhotos(): LiveData<List<AlbumEntry>>

    fun getPhotoLive(id: Int): LiveData<Album>

    fun updatePhotoData(id: Long, data: CloudStatus)

    fun deletePhoto(id: Long)

    fun deleteByAlbum(albumId: Int)

    fun clearAll()

    fun updateThumbnail(id: Int, thumbnail: ByteArray)

    fun moveToAlbum(photoId: Long, albumId: Long)

    /**
     * Nullable result, so callers must handle a name with no matching photo.
     */
    fun findByName(name: String): Album?

    fun findById(name: Long): Album?

    fun getPhotoId(id: Album): Long

    fun getPathById(id: Long): String

    fun getPhotoIds(): List<Int>

    fun deleteByName(name: String)

    fun countByName(name: String): Int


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
