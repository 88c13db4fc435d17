/*
 * Callback pair for a session entering and leaving its locked state.
 */
package app.lock

interface SessionLockCallback {
    fun onLock()

    fun onUnlock()
}
