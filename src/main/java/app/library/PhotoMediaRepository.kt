package app.library

import androidx.lifecycle.LiveData
import app.album.data.FolderDao
import model.PhotoItem

class PhotoMediaRepository(private val photoMediaItemDao: FolderDao) {
    /**
     * Reads from getFoldersLive, which FolderDao exposes as LiveData of PhotoItem.
     */
    fun getPhotos(albumId: Int): LiveData<List<PhotoItem>> {
        return photoMediaItemDao.getFoldersLive(albumId)
    }

    /**
     * Synchronous query, not LiveData.
     */
    fun loadPhotos(albumId: Int): List<PhotoItem> {
        return photoMediaItemDao.getFoldersByAlbum(albumId)
    }

}
