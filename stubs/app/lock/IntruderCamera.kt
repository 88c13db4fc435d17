package app.lock

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Stand-in for the device's front camera, which break-in alerts use to picture whoever gets the
 * unlock wrong (AuthActivity). A camera is a device, not to be had where the app runs under
 * Robolectric, so this plain stand-in has one job: to deliver that picture as a bitmap. It gives a
 * plain grey frame of a front camera's preview size.
 */
object IntruderCamera {
    fun takePicture(): Bitmap =
        Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
}
