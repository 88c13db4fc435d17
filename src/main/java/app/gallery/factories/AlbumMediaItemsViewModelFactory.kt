package app.gallery.factories

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.gallery.imports.AlbumMediaItemsViewModel

/**
 * Builds the album media view model with the application it reads the database through.
 */
class AlbumMediaItemsViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AlbumMediaItemsViewModel(application) as T
}
