package app.vault

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.view.WindowInsets

/**
 * Size of the navigation bar of the activity's window: x is its width when it stands at the
 * side (landscape phone), y its height when it lies at the bottom. A null activity gives (0, 0).
 */
object DisplayUtils {
    @JvmStatic
    fun getSize(activity: Activity?): Point {
        val size = Point()
        if (activity == null) return size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = activity.windowManager.currentWindowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
            size.x = insets.left + insets.right
            size.y = insets.bottom
        } else {
            @Suppress("DEPRECATION")
            val display = activity.windowManager.defaultDisplay
            val usable = Point()
            val real = Point()
            @Suppress("DEPRECATION")
            display.getSize(usable)
            @Suppress("DEPRECATION")
            display.getRealSize(real)
            size.x = real.x - usable.x
            size.y = real.y - usable.y
        }
        return size
    }
}
