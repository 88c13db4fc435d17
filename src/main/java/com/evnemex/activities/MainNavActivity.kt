package com.evnemex.activities

import android.view.WindowManager
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.lifecycle.lifecycleScope
import com.evnemex.data.AppDatabase
import dialogs.BreakInAlertsDialog
import app.lock.BaseLockActivity
import com.evnemex.photoguard.R

/**
 * The main screen behind the lock: hosts the albums (and the gallery of an album, which the albums
 * screen puts into the same frame_layout). The screen shown lends its toolbar through
 * configureToolbar; a Settings item is added to it. Settings answers 122234 when the screen must be
 * rebuilt (e.g. theme changed).
 */
class MainNavActivity : BaseLockActivity() {

    private var toolbar: Toolbar? = null

    private val settingsMenu = object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            menu.add(Menu.NONE, MENU_SETTINGS, Menu.CATEGORY_SECONDARY, R.string.settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId != MENU_SETTINGS) {
                return false
            }
            openSettings()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!getSharedPreferences("AppPreferences", MODE_PRIVATE).getBoolean("allow_screenshots_pref", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_main_nav)
        if (savedInstanceState == null) {
            // The albums screen, by name: it is built with its own package (albums).
            val albums = supportFragmentManager.fragmentFactory.instantiate(classLoader, ALBUMS_FRAGMENT)
            supportFragmentManager.beginTransaction()
                .replace(R.id.frame_layout, albums)
                .commit()
        }
    }

    /** Tells of the break-in alerts recorded at the unlock screen since the last telling (BreakInAlertsDialog). */
    override fun onResume() {
        super.onResume()
        // Paused while the screen is not resumed, so the dialog is never shown over a saved state.
        @Suppress("DEPRECATION")
        lifecycleScope.launchWhenResumed {
            val newAlerts = AppDatabase.getDatabase(applicationContext).breakInAlertDao.resolveNewAlerts()
            if (newAlerts > 0) {
                val dialog = BreakInAlertsDialog()
                dialog.arguments = Bundle().apply { putInt("new_alerts_count", newAlerts) }
                dialog.show(supportFragmentManager, "break_in_alerts")
            }
        }
    }

    /**
     * Takes the toolbar of the screen shown and adds Settings to it. A screen going away passes null,
     * which may come after the next screen has lent its toolbar: one still on screen is kept.
     */
    fun configureToolbar(toolbar: Toolbar?) {
        if (toolbar == null && this.toolbar?.isAttachedToWindow == true) return
        this.toolbar?.removeMenuProvider(settingsMenu)
        this.toolbar = toolbar
        toolbar?.addMenuProvider(settingsMenu)
    }

    private fun openSettings() {
        val intent = Intent().setClassName(this, "com.evnemex.activities.SettingsActivity")
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_SETTINGS)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_RELOAD) {
            recreate()
        }
    }

    companion object {
        private const val ALBUMS_FRAGMENT = "albums.AlbumsFragment"
        private const val MENU_SETTINGS = 0x5e77
        private const val REQUEST_SETTINGS = 1021
        /** SettingsActivity's result when the previous screen must be reloaded. */
        const val RESULT_RELOAD = 122234
    }
}
