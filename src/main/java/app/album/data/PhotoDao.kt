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

    fun insertPhoto(photo: PhotoItem): Long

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

    fun setCloudSessionUri(id: Long, uri: String)

    /**
     * The percentage takes Int?, so it may be stored as null rather than zero.
     */
    fun setProgress(id: Long, percent: Int?)

    fun moveToAlbum(albumId: Long, ids: List<Long>)

    fun countUnsynced(): LiveData<Int>

    fun countAll(): LiveData<Int>

    fun markUploaded(id: Long, url: String, usn: Long, md5: String)

    fun markDownloaded(id: Long, usn: Long, md5: String)

    fun getAlbumId(id: Long): Int

    /**
     * Takes the photo's id, then the USN to store (the same order as VideoDao.markSynced).
     */
    fun markSynced(id: Long, usn: Long)

}
