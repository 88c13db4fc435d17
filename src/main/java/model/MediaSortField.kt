package model

/** Sort field of the items inside one album (Albums.SortField holds [value]). */
enum class MediaSortField(val value: Int) {
    Name(0),
    FileSize(1),
    DateAdded(2),
    DateCreated(3);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): MediaSortField? = values().firstOrNull { it.value == value }
    }
}
