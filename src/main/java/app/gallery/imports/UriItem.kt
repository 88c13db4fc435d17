package app.gallery.imports

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable so items can travel through a Bundle. Null mime type and date fall back to photo and
 * import time.
 * (Written out by hand: the kotlin-parcelize compiler plugin is built for the embeddable compiler
 * and does not load in kotlin-maven-plugin.)
 */
data class UriItem(val uri: Uri, val mimeType: String?, val dateCreatedInMs: Long?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeString(mimeType)
        dest.writeValue(dateCreatedInMs)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UriItem> {
            override fun createFromParcel(source: Parcel) = UriItem(
                source.readParcelable(Uri::class.java.classLoader)!!,
                source.readString(),
                source.readValue(Long::class.java.classLoader) as Long?
            )

            override fun newArray(size: Int) = arrayOfNulls<UriItem>(size)
        }
    }
}
