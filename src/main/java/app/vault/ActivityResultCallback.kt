/*
 * Lets an implementer receive an activity result's request code, result code and optional Intent.
 */
package app.vault

import android.content.Intent

interface ActivityResultCallback {
    fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?)
}
