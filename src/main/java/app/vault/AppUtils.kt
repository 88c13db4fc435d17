/*
 * Groups small stateless helpers used across the app for hashing, unit conversion, duration
 * formatting, cache-directory lookup, emptying a directory and hiding the keyboard. No helper
 * keeps state between calls. getMediaCacheDir needs the application instance to exist first.
 */
package app.vault

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.evnemex.EvneMexApp
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

object AppUtils {
    fun sha256(base: ByteArray): ByteArray {
        // Returns the 32-byte SHA-256 digest of the whole array. Each call creates its own
        // MessageDigest, so no digest state is shared between calls.
        return MessageDigest.getInstance("SHA-256")
            .apply {
                update(base)
            }
            .digest()
    }

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int {
        val displayMetrics = context.resources.displayMetrics;
        // Scales by densityDpi / 160 and truncates the result. For example, 16 dp at 480 dpi gives
        // 16 * 3.0 = 48 px, and 10 dp at 420 dpi gives 26.25, which is returned as 26.
        return (dp * (displayMetrics.densityDpi / 160f)).toInt()
    }

    fun clearDirectory(dir: File) {
        if (dir.isDirectory) {
            val children = dir.list()
            // Deletes only direct children. A subdirectory that still has contents stays, because
            // File.delete removes only empty directories. An argument that is not a directory is
            // ignored.
            for (i in children!!.indices) {
                File(dir, children[i]).delete()
            }
        }
    }

    @JvmStatic
    fun formatDuration(duration: Long, negative: Boolean): String {
        // Minutes are the total and seconds are the remainder. For example, 125000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, shown as 2:05. Minutes are not capped, so one hour
        // prints as 60:00, and the negative flag only adds the sign.
        return String.format(
            /* locale = */ Locale.getDefault(),
            /* format = */ "%s%01d:%02d",
            /* ...args = */
            *arrayOf(
                if (negative) "-" else "",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
            )
        )
    }

    @JvmStatic
    fun getMediaCacheDir(): File {
        // Builds the path only; the media_files directory is not created here.
        return File(EvneMexApp.requireInstance().cacheDir, "media_files")
    }

    fun hideKeyboard(activity: Activity?) {
        if (activity == null) return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            (activity.currentFocus ?: View(activity)).windowToken,
            0
        )
    }
}
