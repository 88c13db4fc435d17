package app.files

import android.net.Uri
import java.io.File
import utils.getFile

/**
 * Java-style entry to the file behind a file:// uri.
 */
object UriFiles {
    @JvmStatic
    fun fromUri(uri: Uri): File = uri.getFile()
}
