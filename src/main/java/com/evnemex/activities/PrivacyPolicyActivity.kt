package com.evnemex.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import app.lock.BaseLockActivity

/**
 * Shows the privacy policy. The layout is built only when no lock type is stored or an encryption
 * key is already cached.
 */
class PrivacyPolicyActivity : BaseLockActivity() {

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // -1 means no lock type was ever saved, so the page opens without needing a cached key.
        val lockType = sharedPref.getInt("lock_type", -1)

        if (lockType != -1 && EvneMexApp.requireInstance().getEncryptionKey(false) == null) {
            // a lock is set but no key is cached yet: skip restoring state and building the UI
            super.onCreate(null)
        } else {
            super.onCreate(savedInstanceState)

            // Screenshots are blocked unless this preference was saved as true. FLAG_SECURE also
            // blanks the window in the recent-apps list.
            val allowScreenShots = sharedPref.getBoolean("allow_screenshots_pref", false)
            if (!allowScreenShots) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                );
            }

            setContentView(R.layout.activity_privacy_policy)
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
                it.setDisplayShowHomeEnabled(true)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button and consumes the event.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
