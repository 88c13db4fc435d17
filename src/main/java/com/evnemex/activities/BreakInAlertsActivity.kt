/*
 * Shows the recorded break-in alerts and lets the user turn the feature on or off. onCreate needs
 * the app's encryption key; when one is set it applies screenshot blocking, builds the list and
 * fills it from BreakInAlertsViewModel's LiveData. Turning on runs through onLock, then premium
 * eligibility, then the camera permission, then enableBreakInAlerts; turning off runs through the
 * confirmation dialog in onUnlock. Both paths write KEY_BREAK_IN_ALERT_ENABLED to
 * "AppPreferences", restart this activity without animation and log a turn_break_in event.
 */
package com.evnemex.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import dialogs.PremiumFeatureDialog
import app.gallery.imports.BreakInAlertsViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import app.livedata.PriceFlows
import app.lock.SessionLockCallback
import app.ui.adapters.BreakInAlertsAdapter
import billing.BillingViewModel
import app.viewbinding.ActivityBreakInAlertsBinding

class BreakInAlertsActivity : AppCompatActivity(),
    SessionLockCallback {

    private lateinit var binding: ActivityBreakInAlertsBinding
    private lateinit var viewModel: BreakInAlertsViewModel

    /**
     * Request code for the camera prompt; onRequestPermissionsResult acts only on results carrying
     * this value, so other requests pass through untouched.
     */
    private val cameraRequestCode = 24

    private lateinit var adapter: BreakInAlertsAdapter

    /**
     * Supplies premium eligibility to onLock; it is built lazily through the factory on first
     * access and scoped to this activity.
     */
    private val alertsViewModel: BillingViewModel by viewModels {
        BillingViewModel.BillingViewModelFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = EvneMexApp.requireInstance()
        val key = app.getEncryptionKey(false)
        // With no key, super.onCreate gets null so no saved state is restored, and the early
        // return leaves binding, adapter and viewModel uninitialized and no layout set.
        if (key == null) {
            // no encryption key available
            super.onCreate(null)
            return
        }

        super.onCreate(savedInstanceState)

        // check if screen capture is allowed
        val prefs =
            getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val allowScreenshotsPref =
            prefs.getBoolean("allow_screenshots_pref", false)
        // The preference defaults to false, so a missing value still sets FLAG_SECURE and blocks
        // screen capture of this window.
        if (!allowScreenshotsPref) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        binding = ActivityBreakInAlertsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
        actionBar?.setDisplayShowHomeEnabled(true)

        this.adapter = BreakInAlertsAdapter(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this)

        // Initialize ViewModel
        viewModel = ViewModelProvider(this)[BreakInAlertsViewModel::class.java]

        // Loading starts before the observer is attached; LiveData hands a new observer its latest
        // value, so results that arrive first are still shown.
        viewModel.loadBreakInAlerts()

        // Observe break-in alerts
        viewModel.breakInAlerts.observe(this) { breakInAlerts ->
            if (breakInAlerts != null && breakInAlerts.isNotEmpty()) {
                binding.emptyView.visibility = View.GONE
                adapter.setBreakInAlerts(breakInAlerts)
                adapter.notifyDataSetChanged()
            } else {
                // An empty list is still passed to the adapter so that rows from an earlier
                // non-empty result are cleared while the empty view shows.
                binding.emptyView.visibility = View.VISIBLE
                if (breakInAlerts.isEmpty()) {
                    adapter.setBreakInAlerts(breakInAlerts)
                    adapter.notifyDataSetChanged()
                }
            }
        }

    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {
        // The toolbar's up arrow acts the same as the back button.
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun disableBreakInAlerts(
        prefs: SharedPreferences,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // commit() writes synchronously, so the flag is stored before the activity restarts below.
        prefs
            .edit()
            .putBoolean("KEY_BREAK_IN_ALERT_ENABLED", false)
            .commit()
        Toast.makeText(
            this, getString(R.string.break_in_alerts_turned_off),
            Toast.LENGTH_LONG
        ).show()

        // Starting this activity's own intent, finishing, and passing 0, 0 to
        // overridePendingTransition rebuilds the screen with no transition animation.
        val intent: Intent = this
            .getIntent()
        this.startActivity(intent)
        this.finish()
        this.overridePendingTransition(0, 0)

        val analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("content", "turn_off")
        analytics.logEvent("turn_break_in", bundle)
    }

    /**
     * Cancel only dismisses the dialog; the preference is left as it was.
     */
    private fun onCancelDialog(dialogInterface: DialogInterface, i: Int) {}

    /**
     * Enable break in alerts
     */
    private fun enableBreakInAlerts() {
        // enable break-in alerts
        this.getSharedPreferences(
            "AppPreferences",
            MODE_PRIVATE
        )
            .edit()
            .putBoolean("KEY_BREAK_IN_ALERT_ENABLED", true)
            .commit()
        Toast.makeText(
            this, getString(R.string.break_in_alerts_turned_on),
            Toast.LENGTH_LONG
        ).show()
        // refresh activity
        val intent: Intent = this
            .getIntent()
        this.startActivity(intent)
        this.finish()
        this.overridePendingTransition(0, 0)

        // log to firebase
        val analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("content", "turn_on")
        analytics.logEvent("turn_break_in", bundle)
    }

    /**
     * Handle break in toggle
     * @param hasSubscription boolean - has subscription?
     */
    private fun handleBreakInToggle(hasSubscription: Boolean) {
        // Example: hasSubscription false shows the premium dialog and logs turn_on_not_premium
        // without touching preferences; true with the camera already granted enables at once,
        // otherwise the permission prompt is shown and onRequestPermissionsResult finishes the
        // job.
        if (hasSubscription) {
            // user can use feature

            // check that camera permissions have been granted
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // request camera permission
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.CAMERA),
                    this.cameraRequestCode
                )
            } else {
                // enable break in alerts immediately
                this.enableBreakInAlerts()
            }
        } else {
            // user cannot use feature
            PremiumFeatureDialog().show(supportFragmentManager, null)
            // log to firebase
            val analytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("content", "turn_on_not_premium")
            analytics.logEvent("turn_break_in", bundle)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraRequestCode) {
            // Only one permission is requested, so only the first result is checked; an empty
            // array, as from an interrupted request, counts as a denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                // enable break-in alerts
                this.enableBreakInAlerts()
            } else {
                // No camera permission - tell the user that the camera is required
                Toast.makeText(
                    this,
                    getString(R.string.camera_permission_required_break_in_alerts),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The first value the eligibility flow gives runs handleBreakInToggle, once per tap. The
     * observation is bound to this activity's lifecycle.
     */
    override fun onLock() {
        PriceFlows.observeOnce(
            alertsViewModel.observePremiumEligibility(), this
        ) { v: Boolean -> this.handleBreakInToggle(v) }
    }

    /**
     * The turn-off path: nothing is written until the user confirms with the positive button.
     */
    override fun onUnlock() {
        val prefs =
            getSharedPreferences("AppPreferences", MODE_PRIVATE)

        // With string resources A for turn_off and B for break_in_alerts, this gives the title "A
        // B?".
        val title = String.format(
            "%s %s?",
            getString(R.string.turn_off), getString(R.string.break_in_alerts)
        )

        // make sure the user wants to disable break in alerts
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(getString(R.string.break_in_attempts_not_recorded))
            .setPositiveButton(R.string.turn_off) { dialogInterface: DialogInterface, i: Int ->
                this.disableBreakInAlerts(
                    prefs,
                    dialogInterface,
                    i
                )
            }
            .setNegativeButton(android.R.string.cancel) { dialogInterface: DialogInterface, i: Int ->
                this.onCancelDialog(
                    dialogInterface,
                    i
                )
            }
            .show()
    }
}
