package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.library.AlbumRepository
import com.evnemex.data.AppDatabase
import model.AlbumEntry

/**
 * The albums a selection can be moved to: every album but the one the items are in.
 */
class MoveToAlbumViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var albums: LiveData<List<AlbumEntry>>

    fun loadAlbums(currentAlbumId: Int) {
        if (!this::albums.isInitialized) {
            albums = AlbumRepository(AppDatabase.getDatabase(getApplication()).albumDao)
                .getAllAlbums()
                .map { entries -> entries.filter { it.album.id != currentAlbumId } }
        }
    }

    fun getAlbums(): LiveData<List<AlbumEntry>> = albums
}
