package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import billing.BillingRepository
import billing.BillingSkus
import com.evnemex.EvneMexApp

/**
 * The themes screen's premium state, from the billing repository as BillingViewModel reads it.
 */
class ThemesViewModel(billingRepository: BillingRepository) : ViewModel() {
    val isPremium: LiveData<Boolean> =
        billingRepository.isPurchased(BillingSkus.PREMIUM_SKUS_ELIGIBLE_TO_BUY).asLiveData()

    /** Builds ThemesViewModel over the app container's shared repository. */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ThemesViewModel(EvneMexApp.requireInstance().appContainer.dataManager) as T
        }
    }
}
