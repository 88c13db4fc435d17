// Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases), which is not served here
// (its Play Billing dependency is not either). A plain stand-in that answers UNPAID: the customer
// has no entitlements, there are no offerings, and a purchase fails with "store problem".
// Only the members the app calls are here.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

/**
 * The API key is only stored; no request is ever made with it.
 */
class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build(): PurchasesConfiguration = PurchasesConfiguration(context, apiKey)
    }
}

enum class PurchasesErrorCode {
    UnknownError,
    PurchaseCancelledError,
    StoreProblemError,
    PurchaseNotAllowedError,
    NetworkError,
    ConfigurationError
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String
        get() = underlyingErrorMessage ?: code.name
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
    val active: Map<String, EntitlementInfo>
        get() = all.filterValues { it.isActive }
}

class CustomerInfo(val entitlements: EntitlementInfos)

class Purchases private constructor(val configuration: PurchasesConfiguration) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The customer owns nothing. */
    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        mainHandler.post { callback.onReceived(CustomerInfo(EntitlementInfos(emptyMap()))) }
    }

    /** Nothing to sync: no store purchases are known here. */
    fun syncPurchases() {}

    /**
     * onError is never called here: the answer is always an Offerings whose current offering is
     * null and whose map is empty.
     */
    internal fun fetchOfferings(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
        mainHandler.post { onSuccess(Offerings(null, emptyMap())) }
    }

    internal fun purchase(
        params: PurchaseParams,
        onError: (PurchasesError, Boolean) -> Unit,
        onSuccess: (StoreTransaction?, CustomerInfo) -> Unit
    ) {
        mainHandler.post {
            // userCancelled is passed as false, so callers see a failure rather than a cancel by
            // the user; onSuccess is never called.
            onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "Purchases are not available"), false)
        }
    }

    companion object {
        private var shared: Purchases? = null

        @JvmStatic
        val sharedInstance: Purchases
            get() = shared ?: throw IllegalStateException("Purchases.configure has not been called")

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases {
            val purchases = Purchases(configuration)
            shared = purchases
            return purchases
        }
    }
}

class StoreTransaction

enum class PackageType { UNKNOWN, CUSTOM, LIFETIME, ANNUAL, SIX_MONTH, THREE_MONTH, TWO_MONTH, MONTHLY, WEEKLY }

class Package(
    val identifier: String,
    val packageType: PackageType,
    val product: com.revenuecat.purchases.models.StoreProduct
)

class Offering(
    val identifier: String,
    val availablePackages: List<Package>,
    val metadata: Map<String, Any>
)

class Offerings(val current: Offering?, val all: Map<String, Offering>)

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build(): PurchaseParams = PurchaseParams(activity, packageToPurchase)
    }
}

fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (Offerings) -> Unit
) = fetchOfferings(onError, onSuccess)

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit = { _, _ -> },
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit
) = purchase(purchaseParams, onError, onSuccess)
