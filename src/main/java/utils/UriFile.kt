package utils

import android.net.Uri
import java.io.File

/**
 * The file behind a file:// uri (for example a crop result or a saved edit).
 */
fun Uri.getFile(): File = File(path!!)
