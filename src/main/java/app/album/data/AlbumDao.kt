package app.album.data

import androidx.lifecycle.LiveData
import model.Album
import model.AlbumEntry
import model.CloudStatus
import model.MediaSortField
import model.SortOrder

/**
 * Ids are mixed: album and rename lookups take Int, while cloud-status, delete and sync take Long,
 * so callers must convert.
 */
interface AlbumDao {

    fun update(album: Album)

    fun renameAlbum(id: Int, name: String)

    fun getAlbumsExcept(id: Int): LiveData<List<AlbumEntry>>

    fun getAllAlbums(): LiveData<List<AlbumEntry>>

    fun getAlbumsExceptMain(): LiveData<List<AlbumEntry>>

    fun getAlbumLive(id: Int): LiveData<Album>

    fun setAlbumCloudStatus(id: Long, data: CloudStatus)

    fun deleteAlbum(id: Long)

    fun clearAllCloudInfo()

    fun markAlbumSynced(albumId: Long, usn: Long)

    /**
     * Nullable result, so callers must handle a UUID with no matching album.
     */
    fun findByUuid(name: String): Album?

    fun findById(name: Long): Album?

    fun insertAlbum(album: Album): Long

    fun getUuidById(id: Long): String?

    fun getIdsToUpload(): List<Int>

    fun deleteByUuid(name: String)

    fun getIdByUuid(albumUuid: String): Int

    fun removePassword(albumId: Int)

    fun assignPassword(albumId: Int, password: ByteArray?)


    /**
     * Only this call and clearAlbumPassword suspend, so both must run from a coroutine.
     */
    suspend fun setAlbumSort(
        albumId: Int,
        sortBy: MediaSortField,
        sortDir: SortOrder
    )

    suspend fun clearAlbumPassword(albumId: Int)

}
