package app.gallery.imports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.library.AlbumMediaRepository
import app.library.PhotoMediaRepository
import app.library.VideoMediaRepository
import com.evnemex.data.AppDatabase
import model.Album
import model.MediaItem

/**
 * The photos and videos of one album, merged and sorted by the album's sort settings. Loading the
 * album again (for example after its sort changed) re-reads the list. The gallery grid and its
 * full-screen pager share one instance.
 */
class AlbumMediaItemsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppDatabase.getDatabase(application).let { db ->
        AlbumMediaRepository(PhotoMediaRepository(db.photoDao), VideoMediaRepository(db.videoDao))
    }
    private val album = MutableLiveData<Album>()

    val albumMediaItems: LiveData<List<MediaItem>> = album.switchMap { repository.getAlbumMedia(it) }

    fun loadAlbum(album: Album) {
        this.album.value = album
    }
}
