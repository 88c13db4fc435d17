package app.gallery.factories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.gallery.imports.ImportWorkViewModel

/**
 * Builds the import view model of one album.
 */
class ImportWorkViewModelFactory(private val albumId: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ImportWorkViewModel(albumId) as T
}
