/*
 * toDbValue is used when Room writes and fromDbValue when it reads; a null passes through
 * unconverted.
 */
package converter

import androidx.room.TypeConverter
import java.util.Date

/** Room converter: Date <-> epoch milliseconds. */
class DateConverter {
    @TypeConverter
    fun toDbValue(date: Date?): Long? = date?.time

    @TypeConverter
    fun fromDbValue(value: Long?): Date? = value?.let { Date(it) }
}
