/*
 * Exposes a billing data source to the UI layer and decides ownership by combining Play Store
 * purchase state with RevenueCat entitlements. Product details and purchase launches pass straight
 * through to the data source. isPurchased merges two flows and, the first time a purchase is found
 * only on the Play Store, asks RevenueCat to sync it and records that in shared preferences. A
 * coroutine started at construction collects data source messages on the given scope for as long
 * as that scope lives.
 */
package billing

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.evnemex.EvneMexApp
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class BillingRepository(
    private val billingDataSource: BillingDataSource,
    private val defaultScope: CoroutineScope
) {

    private val messageFlow = MutableSharedFlow<Boolean>()

    init {
        collectBillingMessages()
    }

    val billingStatus: LifecycleObserver
        get() = billingDataSource

    private fun queryPurchases(upgradeSkus: List<String>): Flow<Boolean> {
        return billingDataSource.observePurchases(upgradeSkus)
    }

    /**
     * Emits at most one value, true if any RevenueCat entitlement is active, and then closes; on
     * error it closes without emitting anything.
     */
    private fun isPurchasedRevCat(): Flow<Boolean> = callbackFlow {
        val callback = object : ReceiveCustomerInfoCallback {
            override fun onError(error: PurchasesError) {
                close()
            }
            override fun onReceived(customerInfo: CustomerInfo) {
                val hasActiveEntitlement = customerInfo.entitlements.all.any { it.value.isActive }
                trySend(hasActiveEntitlement)
                close()
            }
        }
        Purchases.sharedInstance.getCustomerInfo(callback = callback)
        // When the collector goes away, report a cancellation to the callback
        awaitClose { callback.onError(PurchasesError(PurchasesErrorCode.PurchaseCancelledError, "Simulated Cancel")) }
    }

    /**
     * Runs until the scope is cancelled or the message flow ends; cancellation arrives as an
     * exception, which is caught and logged so the coroutine finishes without rethrowing.
     */
    private fun collectBillingMessages() {
        defaultScope.launch {
            try {
                billingDataSource.messages().collect {
                    Log.d(tag, "Triggered with $it")
                    messageFlow.emit(true)
                }
            } catch (e: Throwable) {
                Log.d(tag, "Collection complete")
            }
            Log.d(tag, "Collection Coroutine Scope Exited")
        }
    }

    fun launchPurchase(activity: Activity, sku: String) {
        billingDataSource.launchPurchaseFlow(activity, sku)
    }

    fun observeQuantity(sku: String): Flow<Int> {
        return billingDataSource.quantityFlow(sku)
    }

    fun observePrice(sku: String): Flow<String> {
        return billingDataSource.priceFlow(sku)
    }

    fun observeTitle(sku: String): Flow<String> {
        return billingDataSource.titleFlow(sku)
    }

    fun observeDescription(sku: String): Flow<String> {
        return billingDataSource.descriptionFlow(sku)
    }

    fun isPurchased(skus: List<String>): Flow<Boolean> {
        // combine produces nothing until both sources have emitted once, so no result appears if
        // the RevenueCat lookup fails; after that, each new Play Store value is checked against
        // the last RevenueCat result.
        return queryPurchases(skus).combine(isPurchasedRevCat()) { playStoreOwned, revCatOwned ->
            // A purchase known only to the Play Store is synced to RevenueCat once
            if (playStoreOwned && !revCatOwned) {
                val prefs = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", 0)
                // The preference flag limits the sync to one run for the stored app data, even
                // though this lambda runs again on every Play Store emission.
                if (!prefs.getBoolean("DID_MIGRATE_TO_REVCAT", false)) {
                    Purchases.sharedInstance.syncPurchases()
                    prefs.edit().putBoolean("DID_MIGRATE_TO_REVCAT", true).apply()
                }
            }
            playStoreOwned || revCatOwned
        }
    }

    companion object {
        val tag = BillingRepository::class.simpleName
    }
}
