/*
 * Serves album lists from AlbumDao, reordered by the user's album sort preferences.
 * applySortPreferences wraps each DAO LiveData in two MediatorLiveData stages: the sort field and
 * sort order preferences build an AlbumSortState, and that state plus the DAO list produce the
 * sorted output. A sorted list is emitted only once both preferences have values and a non-null
 * album list exists, and again whenever either input changes. Each call builds a new chain, so
 * callers share no observers or state.
 */
package app.library

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.album.data.AlbumDao
import com.evnemex.EvneMexApp
import model.Album
import model.AlbumEntry
import model.AlbumSortField
import model.SortOrder
import preferences.PreferenceLiveData

class AlbumRepository(private val albumDao: AlbumDao) {
    /**
     * Both values stay null until each preference has a value, and sortAlbums needs isSortComplete
     * to be true.
     */
    class AlbumSortState(val sortField: AlbumSortField? = null, val sortOrder: SortOrder? = null) {

        val isSortComplete: Boolean
            get() = sortField != null && sortOrder != null
    }

    /**
     * Reads the current value of both preferences rather than only the one that changed, so an
     * update from either source yields the full pair. A stored int must map to a known
     * AlbumSortField and SortOrder, because each fromValue result is asserted non-null.
     */
    private fun buildSortState(
        albumSortFieldLiveData: LiveData<Int>,
        albumSortOrderLiveData: LiveData<Int>
    ): AlbumSortState {
        // Check if either live data value is null
        return if (albumSortFieldLiveData.value == null || albumSortOrderLiveData.value == null) {
            // If one is null, return a default AlbumSortState
            AlbumSortState()
        } else {
            val sortField = AlbumSortField.fromValue(albumSortFieldLiveData.value!!)!!
            val sortOrder = SortOrder.fromValue(albumSortOrderLiveData.value!!)!!
            AlbumSortState(sortField, sortOrder)
        }
    }

    private fun applySortPreferences(albumsLiveData: LiveData<List<AlbumEntry>>): LiveData<List<AlbumEntry>> {

        val sortStateLiveData = MediatorLiveData<AlbumSortState>()

        // Observe the stored sort preferences as LiveData to track changes
        val sharedPrefs: SharedPreferences =
            EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val albumSortFieldLiveData = PreferenceLiveData(
            sharedPrefs,
            "KEY_ALBUMS_SORT_FIELD",
            1
        )
        val albumSortOrderLiveData =
            PreferenceLiveData(sharedPrefs, "KEY_ALBUMS_SORT_ORDER", 1)


        // Add sources for sort field and sort order
        sortStateLiveData.addSource(albumSortFieldLiveData) { newSortField: Int? ->
            sortStateLiveData.setValue(
                buildSortState(
                    albumSortFieldLiveData,
                    albumSortOrderLiveData
                )
            )
        }
        sortStateLiveData.addSource(albumSortOrderLiveData) { newSortOrder: Int? ->
            sortStateLiveData.setValue(
                buildSortState(
                    albumSortFieldLiveData,
                    albumSortOrderLiveData
                )
            )
        }

        // Now define the sorted result (final expected result)
        val sortedAlbumsLiveData = MediatorLiveData<List<AlbumEntry>>()

        // Observe changes to either the album list or sort state and trigger sorting
        sortedAlbumsLiveData.addSource(sortStateLiveData) { albumSortState ->
            if (albumSortState.isSortComplete) {
                // The DAO list may not have arrived yet. In that case nothing is emitted here, and
                // the album source below produces the first sorted list once the list arrives.
                val unsortList = albumsLiveData.value
                if (unsortList != null) {
                    sortedAlbumsLiveData.setValue(sortAlbums(albumSortState, unsortList))
                }
            }
        }

        // A null list is never emitted; an empty one is (the last album other than the main one
        // was deleted), so observers do not keep showing it.
        sortedAlbumsLiveData.addSource(albumsLiveData) { unsortList ->
            if (unsortList != null) {
                val sortState = sortStateLiveData.value
                if (sortState != null && sortState.isSortComplete) {
                    sortedAlbumsLiveData.setValue(sortAlbums(sortState, unsortList))
                }
            }
        }


        // Return the final sorted live data
        return sortedAlbumsLiveData
    }

    private fun sortAlbums(
        sort: AlbumSortState,
        albums: List<AlbumEntry>
    ): List<AlbumEntry> {
        // sortField!! holds because both callers check isSortComplete first. sortedWith returns a
        // new stable-sorted list, so albums with equal keys keep the DAO's order.
        return when (sort.sortField!!) {
            AlbumSortField.Name -> {
                albums.sortedWith(comparatorFor(sort) { it.album.name })
            }

            AlbumSortField.MostRecentAddedItemDate -> {
                // An album without a cover has a null key, so it goes first when ascending and
                // last when descending.
                albums.sortedWith(comparatorFor(sort) { it.cover?.creationDate })
            }

            AlbumSortField.DateCreated -> {
                albums.sortedWith(comparatorFor(sort) { it.album.creationDate })
            }
        }
    }

    private fun <T> comparatorFor(
        sort: AlbumSortState,
        selector: (T) -> Comparable<*>?
    ): Comparator<T> = if (sort.sortOrder == SortOrder.Ascending) {
        compareBy(selector)
    } else {
        compareByDescending(selector)
    }

    /**
     * Returned straight from the DAO, without sorting or the preference chain.
     */
    fun getAlbum(albumId: Int): LiveData<Album> {
        return albumDao.getAlbumLive(albumId)
    }

    fun getAllAlbums(): LiveData<List<AlbumEntry>> {
        return applySortPreferences(albumDao.getAlbumsExceptMain())
    }

    fun getSortedAlbums(): LiveData<List<AlbumEntry>> {
        return applySortPreferences(albumDao.getAllAlbums())
    }

    fun getAlbumsByType(type: Int): LiveData<List<AlbumEntry>> {
        return applySortPreferences(albumDao.getAlbumsExcept(type))
    }

}
