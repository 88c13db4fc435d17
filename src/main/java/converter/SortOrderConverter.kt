/*
 * Room calls toDbValue on write and fromDbValue on read, mapping back through SortOrder.fromValue;
 * null passes through unconverted.
 */
package converter

import androidx.room.TypeConverter
import model.SortOrder

/** Room converter: SortOrder <-> its integer value. */
class SortOrderConverter {
    @TypeConverter
    fun toDbValue(order: SortOrder?): Int? = order?.value

    @TypeConverter
    fun fromDbValue(value: Int?): SortOrder? = value?.let { SortOrder.fromValue(it) }
}
