package app.library

import androidx.lifecycle.LiveData
import app.album.data.VideoDao
import model.VideoItem

class VideoMediaRepository(private val videoMediaItemDao: VideoDao) {
    /**
     * Reads from getVideosByAlbumLive, which VideoDao exposes as LiveData of VideoItem.
     */
    fun getVideos(albumId: Int): LiveData<List<VideoItem>> {
        return videoMediaItemDao.getVideosByAlbumLive(albumId)
    }

    /**
     * Synchronous query, not LiveData.
     */
    fun loadVideos(albumId: Int): List<VideoItem> {
        return videoMediaItemDao.getVideosByAlbum(albumId)
    }
}
