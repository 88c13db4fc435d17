package app.lock

import androidx.appcompat.app.AppCompatActivity
import com.evnemex.EvneMexApp

/**
 * Base activity that registers itself with the app as the current activity on every resume.
 */
abstract class BaseLockActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the most recently resumed subclass becomes the current
        // activity.
        EvneMexApp.requireInstance().setResumeOnForeground(true)
        EvneMexApp.requireInstance().currentActivity = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen is not one to start the lock screen from (onAppResumed then starts it
        // in a new task).
        if (EvneMexApp.requireInstance().currentActivity === this) {
            EvneMexApp.requireInstance().currentActivity = null
        }
    }

}
