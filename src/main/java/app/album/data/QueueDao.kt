package app.album.data

import androidx.lifecycle.LiveData
import model.BreakInAlert

/**
 * Insert and delete suspend; the queue is observed through LiveData.
 */
interface QueueDao {

    suspend fun insertQueueItem(item: BreakInAlert)

    suspend fun deleteQueueItem(item: BreakInAlert)

    fun getQueue(): LiveData<List<BreakInAlert>>

}
