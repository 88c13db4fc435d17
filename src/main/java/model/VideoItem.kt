/*
 * Room entity for a video row that also travels as a Parcelable. writeToParcel writes the shared
 * MediaItem fields through the parent and then the duration. CREATOR reads them back in that same
 * order: Fields consumes the shared part, the duration long follows, and the new item goes through
 * f.applyTo, whose result is returned.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import java.util.Date

/** A row of table Videos: the [MediaItem] columns plus VideoLength ([duration], ms), which comes first in the table. */
@Entity(
    tableName = "Videos",
    foreignKeys = [ForeignKey(entity = Album::class, parentColumns = ["ID"], childColumns = ["AlbumId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["AlbumId"], name = "my_index_videoAlbumId")]
)
class VideoItem(
    id: Long,
    creationDate: Date,
    albumId: Int,
    fileName: String?,
    mimeType: String?,
    realCreationDate: Date?,
    originalPath: String?,
    cloudStatus: CloudStatus?,
    originalDisplayName: String?,
    originalBucketName: String?,
    @ColumnInfo(name = "VideoLength") val duration: Long,
) : MediaItem(
    id, creationDate, albumId, fileName, mimeType, realCreationDate, originalPath, cloudStatus,
    originalDisplayName, originalBucketName
) {
    /**
     * The duration is written after the parent's fields because createFromParcel reads it after
     * Fields; changing either order would misread it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(duration)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoItem> = object : Parcelable.Creator<VideoItem> {
            override fun createFromParcel(source: Parcel): VideoItem {
                val f = Fields(source)
                // Read only after Fields has consumed the parent's part of the parcel.
                val duration = source.readLong()
                return f.applyTo(
                    VideoItem(f.id, f.creationDate, f.albumId, f.fileName, f.mimeType, f.realCreationDate,
                        f.originalPath, f.cloudStatus, f.originalDisplayName, f.originalBucketName, duration)
                )
            }

            override fun newArray(size: Int): Array<VideoItem?> = arrayOfNulls(size)
        }
    }
}
