/*
 * Room calls toDbValue on write and fromDbValue on read, which maps back through
 * MediaSortField.fromValue; null passes through unconverted.
 */
package converter

import androidx.room.TypeConverter
import model.MediaSortField

/** Room converter: MediaSortField <-> its integer value. */
class SortFieldConverter {
    @TypeConverter
    fun toDbValue(field: MediaSortField?): Int? = field?.value

    @TypeConverter
    fun fromDbValue(value: Int?): MediaSortField? = value?.let { MediaSortField.fromValue(it) }
}
