package app.album.data

import androidx.lifecycle.LiveData
import model.BreakInAlert

/**
 * Insert and delete suspend; the alert list is observed through LiveData.
 */
interface BreakInAlertDao {

    suspend fun insertAlert(item: BreakInAlert)

    suspend fun deleteAlert(item: BreakInAlert)

    fun getAllAlerts(): LiveData<List<BreakInAlert>>

    /** Marks the alerts not told of yet as told (Resolved); returns how many there were. */
    suspend fun resolveNewAlerts(): Int

}
