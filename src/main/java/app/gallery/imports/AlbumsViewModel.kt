/*
 * Gives the albums screen its album list as LiveData and builds the database-backed repository on
 * first load. loadAlbums must run before getAlbum or albums is read, or lateinit access throws.
 */
package app.gallery.imports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.library.AlbumRepository
import com.evnemex.data.AppDatabase
import model.AlbumEntry

class AlbumsViewModel(application: Application) : AndroidViewModel(application) {
  private lateinit var albumsRepository: AlbumRepository
  lateinit var albums: LiveData<List<AlbumEntry>>

  fun getAlbum(albumId: Int) = albumsRepository.getAlbum(albumId)

  fun loadAlbums() {
    if (!this::albumsRepository.isInitialized) {
      albumsRepository = AlbumRepository(AppDatabase.getDatabase(getApplication()).albumDao)
    }

    // Once set, the list is kept, so repeated loads reuse the same LiveData.
    if (!this::albums.isInitialized) {
      albums = albumsRepository.getAllAlbums()
    }
  }
}
