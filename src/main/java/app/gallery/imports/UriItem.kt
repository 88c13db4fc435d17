package app.gallery.imports

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so items can travel through a Bundle. Null mime type and date fall back to photo and
 * import time.
 */
@Parcelize
data class UriItem(val uri: Uri, val mimeType: String?, val dateCreatedInMs: Long?) : Parcelable
