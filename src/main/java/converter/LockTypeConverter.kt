package converter

import androidx.room.TypeConverter
import lock.LockType

/** Room converter: lock.LockType <-> its preference value (BreakInAlert.LockType). */
class LockTypeConverter {
    @TypeConverter
    fun toDbValue(type: LockType?): Int? = type?.getPreferenceValue()

    @TypeConverter
    fun fromDbValue(value: Int?): LockType? = value?.let { LockType.fromValue(it) }
}
