// Stand-in for RevenueCat's paywall launcher (com.revenuecat.purchases.ui.revenuecatui.activity),
// which is not served here. Purchases are not available in this build, so launching answers at
// once with an error result instead of opening a paywall.
package com.revenuecat.purchases.ui.revenuecatui.activity

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode

sealed class PaywallResult {
    object Cancelled : PaywallResult()
    class Purchased(val customerInfo: CustomerInfo) : PaywallResult()
    class Restored(val customerInfo: CustomerInfo) : PaywallResult()
    class Error(val error: PurchasesError) : PaywallResult()
}

interface PaywallResultHandler {
    fun onActivityResult(paywallResult: PaywallResult)
}

class PaywallActivityLauncher(
    private val fragment: Fragment,
    private val resultHandler: PaywallResultHandler
) {
    fun launchIfNeeded(
        requiredEntitlementIdentifier: String,
        offering: Any? = null,
        fontProvider: Any? = null,
        shouldDisplayDismissButton: Boolean = true
    ) {
        Handler(Looper.getMainLooper()).post {
            resultHandler.onActivityResult(
                PaywallResult.Error(
                    PurchasesError(PurchasesErrorCode.StoreProblemError, "Purchases are not available")
                )
            )
        }
    }
}
