package app.library

import androidx.lifecycle.LiveData
import app.album.data.ItemDao
import model.VideoItem

class VideoMediaRepository(private val videoMediaItemDao: ItemDao) {
    /**
     * Reads from getItemsLive, which ItemDao exposes as LiveData of VideoItem.
     */
    fun getVideos(albumId: Int): LiveData<List<VideoItem>> {
        return videoMediaItemDao.getItemsLive(albumId)
    }

    /**
     * Synchronous query, not LiveData.
     */
    fun loadVideos(albumId: Int): List<VideoItem> {
        return videoMediaItemDao.getItemsByAlbum(albumId)
    }
}
