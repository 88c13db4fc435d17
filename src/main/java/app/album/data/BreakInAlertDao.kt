package app.album.data

import androidx.lifecycle.LiveData
import model.BreakInAlert

/**
 * Insert and delete suspend; the queue is observed through LiveData.
 */
interface BreakInAlertDao {

    suspend fun insertQueueItem(item: BreakInAlert)

    suspend fun deleteQueueItem(item: BreakInAlert)

    fun getQueue(): LiveData<List<BreakInAlert>>

    /** Marks the alerts not told of yet as told (Resolved); returns how many there were. */
    suspend fun resolveNewAlerts(): Int

}
