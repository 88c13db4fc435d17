package app.library

import androidx.lifecycle.LiveData
import app.album.data.PhotoDao
import model.PhotoItem

class PhotoMediaRepository(private val photoMediaItemDao: PhotoDao) {
    /**
     * Reads from getPhotosByAlbumLive, which PhotoDao exposes as LiveData of PhotoItem.
     */
    fun getPhotos(albumId: Int): LiveData<List<PhotoItem>> {
        return photoMediaItemDao.getPhotosByAlbumLive(albumId)
    }

    /**
     * Synchronous query, not LiveData.
     */
    fun loadPhotos(albumId: Int): List<PhotoItem> {
        return photoMediaItemDao.getPhotosByAlbum(albumId)
    }

}
