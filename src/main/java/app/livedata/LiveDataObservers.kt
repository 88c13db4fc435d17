package app.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * One-shot observation: [onValue] gets the first value the LiveData delivers to [owner], then the
 * observer is removed. Callers run this on every click, so a lasting observer would pile up and
 * repeat earlier actions on each later emission.
 */
fun <T> LiveData<T>.observeValue(owner: LifecycleOwner, onValue: (T?) -> Unit) {
    val liveData = this
    liveData.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            liveData.removeObserver(this)
            onValue(value)
        }
    })
}

/** The same one-shot observation, called as a function. */
fun <T> observeLiveData(liveData: LiveData<T>, owner: LifecycleOwner, onValue: (T?) -> Unit) {
    liveData.observeValue(owner, onValue)
}
