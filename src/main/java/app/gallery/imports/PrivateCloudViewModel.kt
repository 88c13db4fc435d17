package app.gallery.imports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.library.MediaCountRepository
import com.evnemex.data.AppDatabase

/**
 * Item counts of the vault for the private cloud: backed up (synced) and not yet backed up.
 * load() and refresh() (re)build the LiveData; read them after one of those.
 */
class PrivateCloudViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppDatabase.getDatabase(application).let { db ->
        MediaCountRepository(db.photoDao, db.videoDao)
    }

    lateinit var nonSecuredItemsCount: LiveData<Int>
        private set
    private lateinit var backedUp: LiveData<Int>

    fun load() {
        nonSecuredItemsCount = repository.unsyncedItemCount
        backedUp = repository.syncedItemCount
    }

    fun refresh() = load()

    fun backedUpCount(): LiveData<Int> = backedUp

    fun notBackedUpCount(): LiveData<Int> = nonSecuredItemsCount
}
