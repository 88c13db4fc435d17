package model

/** Sort field of the albums list; [value] is stored in the pref KEY_ALBUMS_SORT_FIELD (default 1). */
enum class AlbumSortField(val value: Int) {
    Name(0),
    DateCreated(1),
    MostRecentAddedItemDate(2);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): AlbumSortField? = values().firstOrNull { it.value == value }
    }
}
