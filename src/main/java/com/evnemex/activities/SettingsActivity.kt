/*
 * Hosts the lock settings screen. When the app has an encryption key cached, it applies the
 * screenshot preference, shows the layout with an up arrow and places a LockSettingsFragment in
 * the preference container. Leaving by back or by the up arrow can report RESULT_RELOAD to the
 * activity that launched it.
 */
package com.evnemex.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import albums.LockSettingsFragment
import app.lock.BaseLockActivity

class SettingsActivity : BaseLockActivity() {
    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Only the missing key decides here, not lock_type. In that case the saved state is
        // dropped and no layout, action bar or fragment is set up.
        if (EvneMexApp.requireInstance().getEncryptionKey(false) == null) {
            super.onCreate(null)
        } else {
            super.onCreate(savedInstanceState)

            val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val allowScreenShots = sharedPref.getBoolean("allow_screenshots_pref", false)
            if (!allowScreenShots) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }

            setContentView(R.layout.activity_settings)
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
                it.setDisplayShowHomeEnabled(true)
            }

            // replace removes any fragment already in pref_container, including one restored by
            // super.onCreate after recreation, so only this new fragment is shown.
            supportFragmentManager.beginTransaction()
                .replace(R.id.pref_container, LockSettingsFragment())
                .commit()
        }
    }

    override fun onBackPressed() {
        // The reload result is set only when the caller asked for it through this extra; otherwise
        // the default result stays.
        if (intent.getBooleanExtra("SHOULD_RELOAD_PREV_ACTIVITY", false)) {
            setResult(MainNavActivity.RESULT_RELOAD)
        }

        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
