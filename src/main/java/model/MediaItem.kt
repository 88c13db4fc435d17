package model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The 15 columns that Photos and Videos share, in table order. The constructor order is the one
 * the Room code (PhotoDaoImpl, VideoDaoImpl, AlbumDaoImpl) calls; the last five columns are set
 * afterwards.
 *
 * Column CreationDate ([creationDate]) holds the date the item was added to the vault;
 * RealCreationDate ([realCreationDate]) the file's own creation date, if known.
 * [fileName] is the name of the encrypted file in the vault; [originalPath] the path it was imported from.
 */
abstract class MediaItem(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ID") val id: Long,
    @ColumnInfo(name = "CreationDate") val creationDate: Date,
    @ColumnInfo(name = "AlbumId") val albumId: Int,
    @ColumnInfo(name = "FileName") val fileName: String?,
    @ColumnInfo(name = "MimeType") val mimeType: String?,
    @ColumnInfo(name = "RealCreationDate") var realCreationDate: Date?,
    @ColumnInfo(name = "OriginalPath") val originalPath: String?,
    @ColumnInfo(name = "CloudStatus") val cloudStatus: CloudStatus?,
    @ColumnInfo(name = "OriginalDisplayName") val originalDisplayName: String?,
    @ColumnInfo(name = "OriginalBucketName") val originalBucketName: String?,
) : Parcelable {

    @ColumnInfo(name = "CloudSessionUri")
    var cloudSessionUri: String? = null

    @ColumnInfo(name = "CloudDownloadUrl")
    var cloudDownloadUrl: String? = null

    @ColumnInfo(name = "USN")
    var usn: Long? = null

    @ColumnInfo(name = "MD5Hash")
    var md5Hash: String? = null

    @ColumnInfo(name = "progressPercentage")
    var progressPercentage: Int? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(creationDate.time)
        dest.writeInt(albumId)
        dest.writeString(fileName)
        dest.writeString(mimeType)
        dest.writeValue(realCreationDate?.time)
        dest.writeString(originalPath)
        dest.writeValue(cloudStatus?.value)
        dest.writeString(originalDisplayName)
        dest.writeString(originalBucketName)
        dest.writeString(cloudSessionUri)
        dest.writeString(cloudDownloadUrl)
        dest.writeValue(usn)
        dest.writeString(md5Hash)
        dest.writeValue(progressPercentage)
    }

    /** Reads back what [writeToParcel] wrote, in the same order. */
    protected class Fields(source: Parcel) {
        val id = source.readLong()
        val creationDate = Date(source.readLong())
        val albumId = source.readInt()
        val fileName = source.readString()
        val mimeType = source.readString()
        val realCreationDate = (source.readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) }
        val originalPath = source.readString()
        val cloudStatus = (source.readValue(Int::class.java.classLoader) as Int?)?.let { CloudStatus.fromValue(it) }
        val originalDisplayName = source.readString()
        val originalBucketName = source.readString()
        val cloudSessionUri = source.readString()
        val cloudDownloadUrl = source.readString()
        val usn = source.readValue(Long::class.java.classLoader) as Long?
        val md5Hash = source.readString()
        val progressPercentage = source.readValue(Int::class.java.classLoader) as Int?

        fun <T : MediaItem> applyTo(item: T): T {
            item.cloudSessionUri = cloudSessionUri
            item.cloudDownloadUrl = cloudDownloadUrl
            item.usn = usn
            item.md5Hash = md5Hash
            item.progressPercentage = progressPercentage
            return item
        }
    }
}
