package app.livedata

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * A boolean preference as LiveData: it holds the stored value while observed and follows every
 * change of that key.
 */
class PrivateCloudPref(
    private val preferences: SharedPreferences,
    private val key: String,
    private val defaultValue: Boolean
) : LiveData<Boolean>() {

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) value = preferences.getBoolean(key, defaultValue)
    }

    override fun onActive() {
        super.onActive()
        value = preferences.getBoolean(key, defaultValue)
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }
}
