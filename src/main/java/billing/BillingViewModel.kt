/*
 * Adapts the billing repository's flows to LiveData for the UI. The view model forwards purchase
 * launches and the lifecycle observer. The factory builds it from the app container, and per-SKU
 * holders bundle the LiveData for one product's price, description and quantity.
 */
package billing

import android.app.Activity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import com.evnemex.EvneMexApp

class BillingViewModel(private val billingRepository: BillingRepository) : ViewModel() {

    fun launchPurchase(activity: Activity, sku: String) {
        billingRepository.launchPurchase(activity, sku)
    }
    val billingStatus: LifecycleObserver
        get() = billingRepository.billingStatus

    fun createSkuState(sku: String, type: String): SkuStateHolder {
        return SkuStateHolder(sku, type, billingRepository)
    }

    fun observeTitle(sku: String): LiveData<String> = billingRepository.observeTitle(sku).asLiveData()

    fun observePremiumEligibility(): LiveData<Boolean> {
        // Reports true when any of the premium SKUs counts as owned on either the Play Store or
        // RevenueCat.
        return billingRepository.isPurchased(BillingSkus.PREMIUM_SKUS_ELIGIBLE_TO_BUY).asLiveData()
    }

    class BillingViewModelFactory : ViewModelProvider.Factory {
        /**
         * Accepts only BillingViewModel or a supertype of it; any other class throws
         * IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(BillingViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return BillingViewModel(EvneMexApp.requireInstance().appContainer.dataManager) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    class SkuStateHolder(
        val sku: String,
        val type: String,
        billingRepository: BillingRepository
    ) {
        /**
         * Each property wraps its flow once, at construction, so all observers of the same holder
         * share one LiveData per field.
         */
        private val titleFlow: LiveData<String> = billingRepository.observeTitle(sku).asLiveData()
        val priceFlow: LiveData<String> = billingRepository.observePrice(sku).asLiveData()
        val descriptionFlow: LiveData<String> = billingRepository.observeDescription(sku).asLiveData()
        val quantityFlow: LiveData<Int> = billingRepository.observeQuantity(sku).asLiveData()
    }
}
