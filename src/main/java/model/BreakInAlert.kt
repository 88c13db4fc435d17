package model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import lock.LockType
import java.util.Date

/**
 * A row of table BreakInAlert: a failed unlock attempt, with the photo taken of the intruder.
 * [timestamp] is column CreationDate, [picUrl] (FileName) the photo's file.
 */
@Entity(tableName = "BreakInAlert")
class BreakInAlert(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ID") val id: Long = 0,
    @ColumnInfo(name = "CreationDate") val timestamp: Date,
    @ColumnInfo(name = "FileName") val picUrl: String,
    @ColumnInfo(name = "IncorrectPin") val incorrectPin: Int,
    @ColumnInfo(name = "LockType") val lockType: LockType,
    @ColumnInfo(name = "Resolved") val resolved: Boolean = false,
)
