package lock

/**
 * The kind of lock that opens the vault. The preference value is what "lock_type" stores
 * (-1 there means no vault yet). Serializable (as every enum), it is passed in intents and
 * fragment arguments.
 */
enum class LockType(private val preferenceValue: Int, private val displayName: String) {
    Password(0, "Password"),
    PIN(1, "PIN"),
    Pattern(2, "Pattern");

    fun getPreferenceValue(): Int = preferenceValue

    fun getDisplayName(): String = displayName

    companion object {
        /** The lock type stored as [value], or null (e.g. -1, no lock saved). */
        @JvmStatic
        fun fromValue(value: Int): LockType? = values().firstOrNull { it.preferenceValue == value }
    }
}
