/*
 * Room maps Album to table Albums, and the same class is Parcelable so it can be passed between
 * components. writeToParcel and CREATOR must keep the same field order. Nullable boxed fields go
 * through writeValue so that null survives. Enums travel as their int value and are mapped back
 * with fromValue.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * A row of table Albums; the constructor order is the column order (AlbumDaoImpl calls all 13).
 * A new album gets id 0 (Room assigns one) and a random [albumUuid], its id in the private cloud.
 * [name] is column "Album"; [creationDate] the date the album was made.
 */
@Entity(tableName = "Albums")
class Album(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ID") val id: Int = 0,
    @ColumnInfo(name = "AlbumUUID") val albumUuid: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "IsMainAlbum") val isMainAlbum: Boolean = false,
    @ColumnInfo(name = "mediaCount") val mediaCount: Int = 0,
    @ColumnInfo(name = "Album") val name: String? = null,
    @ColumnInfo(name = "AlbumHashedPassword") val hashedPassword: ByteArray? = null,
    @ColumnInfo(name = "mostRecentPicIdInAlbum") val mostRecentPicId: Int? = null,
    @ColumnInfo(name = "mostRecentVidIdInAlbum") val mostRecentVidId: Int? = null,
    @ColumnInfo(name = "CreationDate") val creationDate: Date = Date(),
    @ColumnInfo(name = "USN") val usn: Long? = null,
    @ColumnInfo(name = "CloudStatus") val cloudStatus: CloudStatus? = null,
    @ColumnInfo(name = "SortField") val sortField: MediaSortField = MediaSortField.DateAdded,
    @ColumnInfo(name = "SortOrder") val sortOrder: SortOrder = SortOrder.Descending,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Each write has a matching read at the same position in createFromParcel, so a new field must
     * be added to both at the same place.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(albumUuid)
        // The boolean travels as 1 or 0 and is read back with != 0.
        dest.writeInt(if (isMainAlbum) 1 else 0)
        dest.writeInt(mediaCount)
        dest.writeString(name)
        dest.writeByteArray(hashedPassword)
        // writeValue keeps null apart from 0 for these nullable ids, which writeInt could not do.
        dest.writeValue(mostRecentPicId)
        dest.writeValue(mostRecentVidId)
        // The date travels as epoch milliseconds and is rebuilt with Date(long).
        dest.writeLong(creationDate.time)
        dest.writeValue(usn)
        // A null status stays null, and a number with no matching constant also reads back as
        // null.
        dest.writeValue(cloudStatus?.value)
        // The sort fields are never null, so a plain int is enough; the reader asserts the lookup
        // with !!, because the number came from an existing constant.
        dest.writeInt(sortField.value)
        dest.writeInt(sortOrder.value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Album> = object : Parcelable.Creator<Album> {
            // Reads in exactly the writing order; albumUuid is non-null, so its read is asserted
            // with !!.
            override fun createFromParcel(source: Parcel): Album = Album(
                source.readInt(),
                source.readString()!!,
                source.readInt() != 0,
                source.readInt(),
                source.readString(),
                source.createByteArray(),
                source.readValue(Int::class.java.classLoader) as Int?,
                source.readValue(Int::class.java.classLoader) as Int?,
                Date(source.readLong()),
                source.readValue(Long::class.java.classLoader) as Long?,
                (source.readValue(Int::class.java.classLoader) as Int?)?.let { CloudStatus.fromValue(it) },
                MediaSortField.fromValue(source.readInt())!!,
                SortOrder.fromValue(source.readInt())!!,
            )

            override fun newArray(size: Int): Array<Album?> = arrayOfNulls(size)
        }
    }
}
