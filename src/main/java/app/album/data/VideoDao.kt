/*
 * Declares the blocking operations on stored videos. None of them suspend, and reads come back
 * either as a one-off result or as LiveData that tracks the table. Item ids are Long throughout,
 * while album ids are Int in the list queries and Long in moveToAlbum.
 */
package app.album.data

import androidx.lifecycle.LiveData
import model.CloudStatus
import model.VideoItem

interface VideoDao {

    fun updateVideo(video: VideoItem)

    fun insertVideo(video: VideoItem): Long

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

    fun setCloudSessionUri(id: Long, uri: String)

    fun setProgress(id: Long, percent: Int?)

    /**
     * Every id in the list is moved in one statement and one transaction, so either all listed
     * rows move or none do.
     */
    fun moveToAlbum(albumId: Long, ids: List<Long>)

    fun markUploaded(id: Long, url: String, usn: Long, md5: String)

    fun markDownloaded(id: Long, usn: Long, md5: String)

    /**
     * Takes the video's id, then the USN to store (the same order as PhotoDao.markSynced).
     */
    fun markSynced(id: Long, usn: Long)

    fun getAlbumId(id: Long): Int

    /**
     * Clears cloud data only on rows whose status is 10, while clearAllCloudInfo clears it on
     * every row.
     */
    fun clearTooLargeCloudInfo()

    fun countSynced(): LiveData<Int>

}
