/*
 * Holds fixed app-wide values: the app name and file prefix, ad unit ids, storage locations and a
 * key byte array. Lazy values are computed once on first access and then kept for the process. The
 * database paths are rebuilt on every call from the application instance's encryptedFilesDir, so
 * that instance must already exist.
 */
package app.vault

import android.os.Environment
import com.evnemex.EvneMexApp
import java.io.File

object AppConstants {
    fun getAppName(): String {
        return "PhotoGuard"
    }

    fun getFileNamePrefix(): String {
        return "photoguard"
    }

    fun getBannerAdId(): String {
        return "BANNER_AD_UNIT_ID_PLACEHOLDER"
    }

    fun getInterstitialAdId(): String {
        return "INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER"
    }

    fun getRewardedAdId(): String {
        return "REWARDED_AD_UNIT_ID_PLACEHOLDER"
    }

    val externalPublicDir by lazy {
        File(Environment.getExternalStorageDirectory(), "${getAppName()} Public")
    }

    /**
     * Uses the same folder name as externalPublicDir but places it inside DCIM, so publicDirName
     * matches both folders.
     */
    val dcimPublicDir by lazy {
        File(File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).absolutePath, "${getAppName()} Public")
    }

    fun getDbPath() = EvneMexApp.requireInstance().encryptedFilesDir.absolutePath + "/" + dbName
    fun getDbBackupPath() = EvneMexApp.requireInstance().encryptedFilesDir.absolutePath + "/" + dbBackupName

    val publicDirName by lazy {
        externalPublicDir.name
    }

    private val encryptedMarkerFile by lazy {
        File(Environment.getExternalStorageDirectory(), ".${getFileNamePrefix()}_encrypted_DoNotDelete")
    }

    private val dbName by lazy {
        "${getFileNamePrefix()}_db"
    }

    private val dbBackupName by lazy {
        "${getFileNamePrefix()}_db_2"
    }

    /**
     * The three literals hold 18 + 8 + 6 ASCII characters, so the array is exactly 32 bytes long.
     */
    val aesKeyBytes: ByteArray by lazy {
        ("ThisIsA32ByteArray" +
                "12345678" +
                "910111").toByteArray(Charsets.US_ASCII)
    }
}
