package app.library

import androidx.lifecycle.LiveData
import app.album.data.QueueDao
import model.BreakInAlert

class BreakInAlertRepository(private val breakInAlertDao: QueueDao) {
    /**
     * Each read returns the DAO's queue LiveData unchanged.
     */
    val breakInAlerts: LiveData<List<BreakInAlert>>
        get() = breakInAlertDao.getQueue()
}
