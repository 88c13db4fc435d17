package converter

import androidx.room.TypeConverter
import model.CloudStatus

/** Room converter: CloudStatus <-> its integer code (NULL stays NULL). */
class CloudStatusConverter {
    @TypeConverter
    fun toDbValue(status: CloudStatus?): Int? = status?.value

    @TypeConverter
    fun fromDbValue(value: Int?): CloudStatus? = value?.let { CloudStatus.fromValue(it) }
}
