/*
 * Decides where the app goes at launch. When the Play Services check reports missing resources, it
 * shows a dialog whose positive button opens the store listing, logs analytics events, and leaves
 * the activity open behind the dialog. Otherwise it reads AppPreferences to choose AuthActivity or
 * IntroActivity, starts that screen and finishes.
 */
package com.evnemex.photoguard.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.AuthActivity
import com.evnemex.photoguard.R
import utils.PlayServicesUtils

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (PlayServicesUtils.create(this).isResourcesMissing()) {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle(getString(R.string.installation_failed))
            alertDialog.setMessage(getString(R.string.installation_failed_description))
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.reinstall)) { dialog, which ->
                val appPackageName = packageName
                // The market: scheme opens the store app. If nothing handles it, the catch retries
                // the same listing through an http URL for a browser.
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                // NO_HISTORY keeps the store screen out of the back stack once it is left, and
                // NEW_DOCUMENT with MULTIPLE_TASK open it as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")))
                }
                // Reached only when one of the two starts returned without throwing.
                FirebaseAnalytics.getInstance(this).logEvent("user_no_resources_reinstall", Bundle())
            }
            alertDialog.show()
            FirebaseAnalytics.getInstance(this).logEvent("user_no_resources", Bundle())
        } else {
            val sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
            val splashActivityIntent =
                if (sharedPreferences.getInt("lock_type", -1) != -1) {
                    Intent(this, AuthActivity::class.java)
                } else {
                    // With no lock set, an enabled private cloud still goes through AuthActivity
                    // after a toast; IntroActivity opens only when neither is set.
                    val isPrivateCloudEnabled = sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
                    if (isPrivateCloudEnabled) {
                        Toast.makeText(this, "Retrieving data from private cloud.", Toast.LENGTH_LONG).show()
                        Intent(this, AuthActivity::class.java)
                    } else {
                        Intent(this, IntroActivity::class.java)
                    }
                }
            startActivity(splashActivityIntent)
            // The splash is done once the next screen is started; Back must not return to it.
            finish()
        }
    }
}
