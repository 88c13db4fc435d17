package app.album.data

import androidx.lifecycle.LiveData
import model.CloudStatus
import model.PhotoItem

interface PhotoDao {

    /**
     * Only setFileName suspends; every other call here blocks its caller.
     */
    fun updatePhoto(photo: PhotoItem)

    suspend fun setFileName(id: Long, name: String)

    fun deletePhoto(id: Long)

    fun insertPhoto(id: PhotoItem): Long

    /**
     * Nullable: null when no photo has this id.
     */
    fun getIdIfExists(id: Long): Long?

    fun findById(id: Long): PhotoItem?

    fun getPhotosByAlbumLive(albumId: Int): LiveData<List<PhotoItem>>

    fun getPhotosByAlbum(albumId: Int): List<PhotoItem>

    fun countSynced(): LiveData<Int>

    fun setCloudStatus(id: Long, data: CloudStatus)

    fun getIdsToUpload(): List<Long>

    fun clearAllCloudInfo()

    fun findByFileName(name: String): PhotoItem?

    fun setCloudSessionUri(id: Long, name: String)

    /**
     * Count takes Int?, so it may be stored as null rather than zero.
     */
    fun setProgress(id: Long, count: Int?)

    fun moveToAlbum(id: Long, ids: List<Long>)

    fun countUnsynced(): LiveData<Int>

    fun countAll(): LiveData<Int>

    fun markUploaded(id: Long, name: String, parentId: Long, path: String)

    fun markDownloaded(id: Long, parentId: Long, path: String)

    fun getAlbumId(folderId: Long): Int

    /**
     * Takes the photo's id, then the USN to store (the same order as VideoDao.markSynced).
     */
    fun markSynced(folderId: Long, itemId: Long)

}
