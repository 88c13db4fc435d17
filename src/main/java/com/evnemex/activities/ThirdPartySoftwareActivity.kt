/*
 * Shows a scrolling list of third-party library notices. When the encryption key is cached or no
 * lock type is stored, onCreate applies the screenshot preference, inflates the view binding and
 * sets up the up arrow. Otherwise it skips the layout. The click handlers use that binding to move
 * the scroll view to the section for one library.
 */
package com.evnemex.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import app.lock.BaseLockActivity
import app.viewbinding.ThirdPartySoftwareBinding

class ThirdPartySoftwareActivity : BaseLockActivity() {

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val lockType = sharedPref.getInt("lock_type", -1)

        // The UI is skipped only when both conditions hold. With no lock stored (lock_type -1),
        // the screen builds even without a key.
        if (lockType != -1 && EvneMexApp.requireInstance().getEncryptionKey(false) == null) {
            // a lock is set but no key is cached yet: skip restoring state and building the UI
            super.onCreate(null)
        } else {
            super.onCreate(savedInstanceState)

            // Screenshots are blocked unless this preference was saved as true.
            val allowScreenShots = sharedPref.getBoolean("allow_screenshots_pref", false)
            if (!allowScreenShots) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }

            // binding is assigned only on this branch; the scroll handlers below read it.
            binding = ThirdPartySoftwareBinding.inflate(layoutInflater)
            setContentView(binding.root)

            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
                it.setDisplayShowHomeEnabled(true)
            }
        }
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

    /**
     * Holds the inflated layout. It is set in onCreate and read by each scroll handler.
     */
    private lateinit var binding: ThirdPartySoftwareBinding

    // each click handler scrolls to the matching library section
    fun patternLockViewClick(v: View) {
        // top is the section's offset within its parent view, used as the y target while x stays
        // 0. The View argument is not read.
        binding.scrollView.scrollTo(0, binding.patternLockViewSection.top);
    }

    fun pinLockViewClick(v: View) {
        binding.scrollView.scrollTo(0, binding.pinLockViewSection.top);
    }

    fun firebaseClick(v: View) {
        binding.scrollView.scrollTo(0, binding.firebaseSection.top);
    }

    fun glideClick(v: View) {
        binding.scrollView.scrollTo(0, binding.glideSection.top);
    }

    fun apacheCommonsClick(v: View) {
        binding.scrollView.scrollTo(0, binding.apacheCommonsSection.top);
    }

    fun appIntroClick(v: View) {
        binding.scrollView.scrollTo(0, binding.appIntroSection.top);
    }

    fun facebookConcealClick(v: View) {
        binding.scrollView.scrollTo(0, binding.facebookConcealSection.top);
    }

    fun photoViewClick(v: View) {
        binding.scrollView.scrollTo(0, binding.photoViewSection.top);
    }

    fun androidImagePickerClick(v: View) {
        // The handler name and the binding field differ here: the target is imagePickerSection.
        binding.scrollView.scrollTo(0, binding.imagePickerSection.top);
    }

    fun dragSelectRecyclerViewClick(v: View) {
        binding.scrollView.scrollTo(0, binding.dragSelectRecyclerViewSection.top);
    }

    fun tapTargetViewClick(v: View) {
        binding.scrollView.scrollTo(0, binding.tapTargetViewSection.top);
    }
}
