/*
 * Totals photo and video item counts for three figures: all secured items, synced items and
 * unsynced items. Each figure pairs a PhotoDao count with its VideoDao counterpart through
 * CombinedLiveData.combineSources and adds the two in a companion helper.
 */
package app.library

import androidx.lifecycle.LiveData
import app.album.data.PhotoDao
import app.album.data.VideoDao
import app.vault.CombinedLiveData

class MediaCountRepository(
    private val photoMediaItemDao: PhotoDao,
    private val videoMediaItemDao: VideoDao
) {
    /**
     * This is a getter, so each read builds a new combined LiveData.
     */
    val securedItemCount: LiveData<Int>
        get() = CombinedLiveData.combineSources(
            photoMediaItemDao.countAll(),
            videoMediaItemDao.countAll()
        )
        { a, b -> sumSecuredCounts(a, b) }

    // Synced = CloudStatus 0 (SYNCED); unsynced = not yet uploaded (NULL/1/4/6/10).
    val syncedItemCount: LiveData<Int>
        get() = CombinedLiveData.combineSources(
            photoMediaItemDao.countSynced(),
            videoMediaItemDao.countSynced()
        )
        { a, b -> sumSyncedCounts(a, b) }

    val unsyncedItemCount: LiveData<Int>
        get() = CombinedLiveData.combineSources(
            photoMediaItemDao.countUnsynced(),
            videoMediaItemDao.countUnsynced()
        )
        { a, b -> sumUnsyncedCounts(a, b) }

    companion object {
        /**
         * A null count is treated as zero, so 5 photos and a null video count give 5. The synced
         * and unsynced helpers below compute the same sum.
         */
        private fun sumSecuredCounts(a: Int?, b: Int?): Int {
            var total = 0
            if (a != null) {
                total += a
            }
            if (b != null) {
                total += b
            }
            return total
        }

        private fun sumSyncedCounts(a: Int?, b: Int?): Int {
            var total = 0
            if (a != null) {
                total += a
            }
            if (b != null) {
                total += b
            }
            return total
        }

        private fun sumUnsyncedCounts(a: Int?, b: Int?): Int {
            var total = 0
            if (a != null) {
                total += a
            }
            if (b != null) {
                total += b
            }
            return total
        }
    }
}
