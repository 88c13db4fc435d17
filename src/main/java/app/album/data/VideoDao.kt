package app.album.data

import androidx.lifecycle.LiveData
import model.CloudStatus
import model.VideoItem

interface VideoDao {

    fun updateVideo(photo: VideoItem)

    fun insertVideo(id: VideoItem): Long

    fun deleteVideo(id: Long)

    fun clearAllCloudInfo()

    fun getIdsToUpload(): List<Long>

    fun setCloudStatus(id: Long, data: CloudStatus)

    fun getVideosByAlbumLive(albumId: Int): LiveData<List<VideoItem>>

    fun getVideosByAlbum(albumId: Int): List<VideoItem>

    fun countUnsynced(): LiveData<Int>

    fun countAll(): LiveData<Int>

    /**
     * Nullable: null when no video has this id.
     */
    fun getIdIfExists(id: Long): Long?

    fun findById(id: Long): VideoItem?

    fun findByFileName(name: String): VideoItem?

    fun setCloudSessionUri(id: Long, name: String)

    fun setProgress(id: Long, count: Int?)

    fun moveToAlbum(id: Long, ids: List<Long>)

    fun markUploaded(id: Long, name: String, parentId: Long, path: String)

    fun markDownloaded(id: Long, folderId: Long, path: String)

    /**
     * Takes the video's id, then the USN to store (the same order as PhotoDao.markSynced).
     */
    fun markSynced(itemId: Long, folderId: Long)

    fun getAlbumId(folderId: Long): Int

    fun clearTooLargeCloudInfo()

    fun countSynced(): LiveData<Int>

}
