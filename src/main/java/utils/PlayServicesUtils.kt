package utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Install-integrity check used at start: an app installed from split APKs without the splits it
 * needs (e.g. side-loaded base APK only) has no resources to run with. This reads the install
 * itself: the app declares that it needs its splits, but none are installed.
 */
class PlayServicesUtils private constructor(private val context: Context) {

    fun isResourcesMissing(): Boolean {
        val info: ApplicationInfo = context.packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        )
        val metaData = info.metaData ?: return false
        val requiresSplits = metaData.getBoolean("com.android.vending.splits.required", false)
        return requiresSplits && info.splitSourceDirs.isNullOrEmpty()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): PlayServicesUtils = PlayServicesUtils(context)
    }
}
