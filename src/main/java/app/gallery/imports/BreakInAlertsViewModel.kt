/*
 * Exposes stored break-in alerts as LiveData from a repository that is created on first load.
 * loadBreakInAlerts must run before either the property or fetchBreakInAlerts is used, or lateinit
 * access throws.
 */
package app.gallery.imports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.library.BreakInAlertRepository
import com.evnemex.data.AppDatabase
import model.BreakInAlert

class BreakInAlertsViewModel(application: Application) : AndroidViewModel(application) {
  private lateinit var breakInAlertsRepository: BreakInAlertRepository
  lateinit var breakInAlerts: LiveData<List<BreakInAlert>>

  fun fetchBreakInAlerts(): LiveData<List<BreakInAlert>> {
    // Reads the repository property on every call instead of the cached field.
    return breakInAlertsRepository.breakInAlerts
  }

  fun loadBreakInAlerts() {
    if (!this::breakInAlertsRepository.isInitialized) {
      breakInAlertsRepository = BreakInAlertRepository(AppDatabase.getDatabase(getApplication()).breakInAlertDao)
    }

    if (!this::breakInAlerts.isInitialized) {
      breakInAlerts = breakInAlertsRepository.breakInAlerts
    }
  }
}
