package preferences

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * One SharedPreferences value as LiveData: it holds the stored value (or [default]) from the
 * start and follows changes to [key] while observed. T is Int, Long, Float, Boolean or String.
 */
class PreferenceLiveData<T : Any>(
    private val prefs: SharedPreferences,
    private val key: String,
    private val default: T
) : LiveData<T>() {

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) value = read()
    }

    init {
        value = read()
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(): T = when (default) {
        is Int -> prefs.getInt(key, default)
        is Long -> prefs.getLong(key, default)
        is Float -> prefs.getFloat(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        is String -> prefs.getString(key, default) ?: default
        else -> throw IllegalArgumentException("Unsupported preference type: ${default::class.java}")
    } as T

    override fun onActive() {
        super.onActive()
        value = read()
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }
}
