package com.evnemex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import app.lock.BaseLockActivity
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import com.evnemex.photoguard.activities.SetupFakeVaultActivity
import lock.LockType

/**
 * Fake (decoy) vault settings, started from the settings screen: turns the decoy vault on by
 * letting SetupFakeVaultActivity store its secret (same lock type as the real vault, never the
 * real secret), changes that secret, or turns the decoy vault off ("KEY_FAKE_VAULT_ENABLED").
 */
class FakeVaultPreferenceActivity : BaseLockActivity() {

    private lateinit var fakeVaultSwitch: SwitchCompat
    private var showingState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (EvneMexApp.requireInstance().getEncryptionKey(false) == null) {
            super.onCreate(null)
            return
        }
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("allow_screenshots_pref", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_fake_vault_preference)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val lockType = LockType.fromValue(prefs.getInt("lock_type", -1))
        findViewById<TextView>(R.id.fake_vault_desc).text =
            getString(R.string.fake_vault_desc, lockType?.getDisplayName() ?: getString(R.string.password))

        fakeVaultSwitch = findViewById(R.id.fake_vault_switch)
        findViewById<Button>(R.id.change_fake_vault_secret_btn).setOnClickListener { startSetup() }
        showState(prefs.getBoolean("KEY_FAKE_VAULT_ENABLED", false))
        fakeVaultSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (showingState) {
                // set by showState, not by the user
            } else if (isChecked) {
                // On only once a secret has been stored (onActivityResult).
                showState(false)
                startSetup()
            } else if (prefs.getBoolean("KEY_FAKE_VAULT_ENABLED", false)) {
                prefs.edit().putBoolean("KEY_FAKE_VAULT_ENABLED", false).apply()
                showState(false)
                Toast.makeText(this, R.string.fake_vault_turned_off, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startSetup() {
        startActivityForResult(Intent(this, SetupFakeVaultActivity::class.java), SETUP_FAKE_VAULT_REQUEST)
    }

    private fun showState(enabled: Boolean) {
        showingState = true
        fakeVaultSwitch.isChecked = enabled
        showingState = false
        findViewById<Button>(R.id.change_fake_vault_secret_btn).visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * RESULT_OK: the decoy secret is stored, so the decoy vault is on. 111 (the real secret was
     * entered) and SetupFakeVaultActivity.NO_RESULT leave it as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETUP_FAKE_VAULT_REQUEST && resultCode == RESULT_OK) {
            getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_FAKE_VAULT_ENABLED", true).apply()
            showState(true)
            Toast.makeText(this, R.string.fake_vault_turned_on, Toast.LENGTH_LONG).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val SETUP_FAKE_VAULT_REQUEST = 1018
    }
}
