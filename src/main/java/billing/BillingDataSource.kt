package billing

import android.app.Activity
import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * The Play Store side of billing. Google Play Billing is not served in this build, so this is a
 * plain stand-in: nothing is owned (every purchase query answers false), no product details are
 * known (the price, title, description and quantity flows never emit), and a purchase cannot be
 * started (the user is told so). It observes the lifecycle as the real source does, to connect and
 * disconnect; here there is nothing to connect to.
 */
class BillingDataSource private constructor(
    private val application: Application,
    private val defaultScope: CoroutineScope,
    private val knownInappSkus: Array<String>,
    private val knownSubscriptionSkus: Array<String>
) : DefaultLifecycleObserver {

    private val billingFlowInProcess = MutableSharedFlow<Int>()

    /** Whether any of [skus] is owned. Nothing is ever owned here. */
    fun observePurchases(skus: List<String>): Flow<Boolean> = flowOf(false)

    /** Purchase results to tell the user about; none arrive here. */
    fun messages(): Flow<Int> = billingFlowInProcess.asSharedFlow()

    fun launchPurchaseFlow(activity: Activity, sku: String) {
        Log.w(TAG, "Billing is not available, cannot buy $sku")
        Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_LONG).show()
    }

    fun quantityFlow(sku: String): Flow<Int> = emptyFlow()

    fun priceFlow(sku: String): Flow<String> = emptyFlow()

    fun titleFlow(sku: String): Flow<String> = emptyFlow()

    fun descriptionFlow(sku: String): Flow<String> = emptyFlow()

    companion object {
        private const val TAG = "BillingDataSource"

        @Volatile
        private var instance: BillingDataSource? = null

        @JvmStatic
        fun getInstance(
            application: Application,
            defaultScope: CoroutineScope,
            knownInappSkus: Array<String>,
            knownSubscriptionSkus: Array<String>
        ): BillingDataSource = instance ?: synchronized(this) {
            instance ?: BillingDataSource(
                application, defaultScope, knownInappSkus, knownSubscriptionSkus
            ).also { instance = it }
        }
    }
}
