/*
 * Adds no columns of its own: PhotoItem only binds the MediaItem columns to table Photos and
 * supplies the Parcelable creator. Restoring from a Parcel takes two steps. The constructor fills
 * the ten constructor columns, and then applyTo copies the five mutable ones.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import java.util.Date

/** A row of table Photos (columns in [MediaItem]). */
@Entity(
    tableName = "Photos",
    foreignKeys = [ForeignKey(entity = Album::class, parentColumns = ["ID"], childColumns = ["AlbumId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["AlbumId"], name = "my_index_pictureAlbumId")]
)
/**
 * With the CASCADE foreign key, deleting an Albums row also deletes its Photos rows; the AlbumId
 * index serves that lookup.
 */
class PhotoItem(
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
) : MediaItem(
    id, creationDate, albumId, fileName, mimeType, realCreationDate, originalPath, cloudStatus,
    originalDisplayName, originalBucketName
) {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoItem> = object : Parcelable.Creator<PhotoItem> {
            override fun createFromParcel(source: Parcel): PhotoItem {
                // Fields reads the whole parcel first, in the order writeToParcel wrote it.
                val f = Fields(source)
                // applyTo fills the five properties that are not constructor parameters; without
                // it they would stay null after the round trip.
                return f.applyTo(
                    PhotoItem(f.id, f.creationDate, f.albumId, f.fileName, f.mimeType, f.realCreationDate,
                        f.originalPath, f.cloudStatus, f.originalDisplayName, f.originalBucketName)
                )
            }

            override fun newArray(size: Int): Array<PhotoItem?> = arrayOfNulls(size)
        }
    }
}
