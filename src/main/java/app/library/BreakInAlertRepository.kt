package app.library

import androidx.lifecycle.LiveData
import app.album.data.BreakInAlertDao
import model.BreakInAlert

class BreakInAlertRepository(private val breakInAlertDao: BreakInAlertDao) {
    /**
     * Each read returns the DAO's getAllAlerts LiveData unchanged.
     */
    val breakInAlerts: LiveData<List<BreakInAlert>>
        get() = breakInAlertDao.getAllAlerts()
}
