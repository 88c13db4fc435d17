package app.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

/**
 * One-shot reads of LiveData values (such as the premium state) from the viewer.
 */
object PriceFlows {
    fun observeOnce(liveData: LiveData<Boolean>, owner: LifecycleOwner, onValue: (Boolean) -> Unit) {
        observeLiveData(liveData, owner) { value -> onValue(value == true) }
    }
}
