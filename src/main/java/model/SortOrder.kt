package model

/** Sort order of albums and of album items; [value] is what the prefs and Albums.SortOrder hold. */
enum class SortOrder(val value: Int) {
    Ascending(0),
    Descending(1);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): SortOrder? = values().firstOrNull { it.value == value }
    }
}
