package com.evnemex.photoguard

import android.content.Context
import android.content.Intent
import com.evnemex.AuthActivity
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.activities.IntroActivity
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

/**
 * Application subclass that configures purchases once at startup and picks the screen a resumed
 * app lands on.
 */
open class PhotoGuardApp : EvneMexApp() {

    override fun onCreate() {
        super.onCreate()

        Purchases.configure(
            PurchasesConfiguration.Builder(this, "REVENUECAT_API_KEY").build()
        )
    }

    override fun onAppResumed() {
        // First we must check if the vault is created:
        val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // -1 is stored only while no lock has been saved, so it means no vault exists yet.
        val lockType = sharedPref.getInt("lock_type", -1)

        // If lock type is set then we land on AuthActivity, otherwise we land on IntroActivity.
        val authLaunchIntent = if (lockType != -1) {
            Intent(applicationContext, AuthActivity::class.java)
        } else {
            Intent(applicationContext, IntroActivity::class.java)
        }

        val currentActivity = currentActivity
        if (currentActivity != null) {
            authLaunchIntent.putExtra("KEY_WAS_STATE_RESTORED_FROM_BACKGROUND", true)
            currentActivity.startActivity(authLaunchIntent)
        } else {
            // No current activity, so the screen is started in a new task.
            authLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
            // required; CLEAR_TASK drops any activities left in that task.
            this.startActivity(authLaunchIntent)
        }
    }
}
