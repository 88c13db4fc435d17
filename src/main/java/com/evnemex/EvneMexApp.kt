package com.evnemex

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.evnemex.workers.private_cloud.TrueSyncPrivateCloudWorker
import com.evnemex.workers.private_cloud.sync.VideosUploadTooBigBugSizeFixerWorker
import com.facebook.soloader.SoLoader
import java.io.File
import kotlinx.coroutines.GlobalScope
import billing.BillingDataSource
import billing.BillingRepository
import billing.BillingSkus
import app.vault.AppConstants
import crypto.VaultKey

/**
 * Application instance that manages core services used throughout the application.
 */
abstract class EvneMexApp : Application(), Configuration.Provider {

    /**
     * Assigned in onCreate. Calling requireInstance before that throws
     * UninitializedPropertyAccessException, because a lateinit property is read before it is set.
     */
    companion object {
        private lateinit var instance: EvneMexApp

        @Synchronized
        fun requireInstance(): EvneMexApp {
            return instance
        }
    }

    /**
     * Assigned in onCreate, so setResumeOnForeground throws if it is called before then.
     */
    private lateinit var lifecycleListener: AppLifecycleListener

    /**
     * WorkManager logs only at INFO level and above.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
    }

    private var encryptionKey: VaultKey? = null
    private var unlocked = false

    lateinit var appContainer: AppContainer
    var currentActivity: Activity? = null


    inner class AppLifecycleListener : LifecycleObserver {

        private var resumeOnForeground = false

        fun setResumeOnForeground(resumeOnForeground: Boolean) {
            this.resumeOnForeground = resumeOnForeground
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
        }

        /**
         * The process-wide ON_START fires when the first activity starts after all were stopped.
         * The flag is one-shot: onAppResumed runs at most once per setResumeOnForeground(true).
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            // app moved to foreground

            // if this was the moment after the screen activity resumed
            if (this.resumeOnForeground) {
                onAppResumed()

                // since screen is now resumed
                this.resumeOnForeground = false
            }
        }
    }

    /**
     * Thrown when the file encryption key is not set.
     */
    inner class FileEncryptionKeyIsNull(s: String) : RuntimeException(s)

    /**
     * Cancels every request tagged KEY_GENERAL_PURPOSE_CLOUD_WORK. That covers the video fixer,
     * the incremental sync and every true-sync request scheduled in this class.
     */
    private fun cancelGeneralPurposeWork() {
        WorkManager.getInstance(applicationContext)
            .cancelAllWorkByTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
    }

    /**
     * Get the file encryption key.
     * @param shouldThrowIfNull boolean - should it throw when the key is null or not?
     * @return VaultKey - the encryption key.
     */
    @Throws(
        FileEncryptionKeyIsNull::class
    )
    /**
     * With shouldThrowIfNull false, a null return means no key has been set, and the caller must
     * handle it.
     */
    fun getEncryptionKey(shouldThrowIfNull: Boolean): VaultKey? {
        if (shouldThrowIfNull && encryptionKey == null) {
            throw FileEncryptionKeyIsNull("File Encryption Key is null, some error has occurred..")
        }
        return encryptionKey
    }

    /**
     * Set the key used for encrypting and decrypting files.
     *
     * @param key key or null if the key should be unset.
     */
    fun setEncryptionKey(key: VaultKey?) {
        // Passing null clears the key. After that, getEncryptionKey(true) throws until a key is
        // set again.
        encryptionKey = key
    }

    /**
     * Whether the decoy (fake) vault is the one open: AuthActivity.completeLogin sets it. The real
     * vault's cloud work runs only while it is false.
     *
     * @return boolean
     */
    val isUnlocked: Boolean
        get() {
            return this.unlocked
        }

    /**
     * Set whether the decoy (fake) vault is the one open.
     *
     * @param unlocked boolean - true when the decoy vault was opened.
     */
    fun setUnlocked(unlocked: Boolean) {
        this.unlocked = unlocked
    }

    /**
     * Get the directory where the encrypted files are stored.
     *
     * @return File
     */
    val encryptedFilesDir: File
        get() {
            // The directory is filesDir/<fileNamePrefix>_encrypted_DoNotDelete; for example, a
            // prefix "pv" gives "pv_encrypted_DoNotDelete". Changing the format points at a
            // different directory, and files stored under the old name are no longer found here.
            return File(
                filesDir, String.format(
                    "%s_encrypted_DoNotDelete",
                    AppConstants.getFileNamePrefix()
                )
            )
        }

    /**
     * Creates Big Video Fixer Worker
     */
    fun scheduleVideoUploadFix() {
        val uploadWorkRequestBuilder: OneTimeWorkRequest
        // Shares the general-purpose tag, so cancelGeneralPurposeWork also cancels this fixer.
        val workTag = "KEY_GENERAL_PURPOSE_CLOUD_WORK"
        // REPLACE cancels a pending or running fixer and starts this one in its place.
        uploadWorkRequestBuilder = OneTimeWorkRequestBuilder<VideosUploadTooBigBugSizeFixerWorker>()
            .addTag(workTag)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // enqueue request
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(
                "KEY_SYNC_UNIQUE_BIG_VIDEO_BUG_WORKER",
                ExistingWorkPolicy.REPLACE, uploadWorkRequestBuilder
            )
    }

    /**
     * Create incremental sync worker
     * @param localUSN usn
     */
    fun scheduleIncrementalSync(localUSN: Long) {
        val localInputData = Data.Builder()
            .putLong("KEY_SYNC_FROM_USN", localUSN).build()
        // This uses its own unique name, so it is kept apart from requests queued under
        // KEY_SYNC_UNIQUE_TRUE_WORK. With KEEP, if an incremental sync is already enqueued or
        // running, this request and its localUSN are dropped.
        val syncWorkRequest = OneTimeWorkRequestBuilder<TrueSyncPrivateCloudWorker>()
            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(localInputData)
            .build()

        // enqueue request
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_INCREMENTAL_WORK",
            ExistingWorkPolicy.KEEP,
            syncWorkRequest
        )
    }

    /**
     * Set or unset the dark theme.
     * @param enable boolean
     */
    fun setDarkThemeEnabled(enable: Boolean) {
        if (enable) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    fun scheduleTrueSyncIfEnabled() {
        val mPrefs = getSharedPreferences(
            "AppPreferences",
            MODE_PRIVATE
        )
        // check if private cloud enabled in settings
        val isPrivateCloudEnabled = mPrefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
        // When no KEY_CURRENT_USN is stored, the sync starts from USN 0.
        if (isPrivateCloudEnabled && !requireInstance().isUnlocked) {
            // sync local USN
            val localUSN = mPrefs.getLong(
                "KEY_CURRENT_USN", 0L
            )

            // create work request
            val localInputData = Data.Builder()
                .putLong("KEY_SYNC_FROM_USN", localUSN).build()
            // KEEP under KEY_SYNC_UNIQUE_TRUE_WORK means this never interrupts a full resync or
            // upload fix already queued under that name. Those use REPLACE, so they do cancel this
            // one.
            val syncWorkRequest = OneTimeWorkRequestBuilder<TrueSyncPrivateCloudWorker>()
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .setInputData(localInputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // enqueue request
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "KEY_SYNC_UNIQUE_TRUE_WORK",
                ExistingWorkPolicy.KEEP,
                syncWorkRequest
            )
        }
    }

    /**
     * Always starts from USN 0 and uploads current data. REPLACE cancels any pending or running
     * work under KEY_SYNC_UNIQUE_TRUE_WORK first.
     */
    fun startFullResync(shouldResetLocalUSNBeforeSync: Boolean) {
        // create work request
        val localInputData = Data.Builder()
            .putLong("KEY_SYNC_FROM_USN", 0)
            .putBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", true)
            .putBoolean(
                "KEY_SHOULD_RESET_LOCAL_USNS_BEFORE_SYNC",
                shouldResetLocalUSNBeforeSync
            )
            .build()
        val syncWorkRequest = OneTimeWorkRequestBuilder<TrueSyncPrivateCloudWorker>()
            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
            .setInputData(localInputData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // enqueue request
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_TRUE_WORK",
            ExistingWorkPolicy.REPLACE,
            syncWorkRequest
        )
    }

    /**
     * apply writes to disk later but updates the in-memory value at once.
     * scheduleTrueSyncIfEnabled in this process therefore sees false before the work is cancelled.
     */
    fun disablePrivateCloud() {
        requireInstance().getSharedPreferences("AppPreferences", MODE_PRIVATE)
            .edit()
            .putBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
            .apply()
        requireInstance().cancelGeneralPurposeWork()
    }

    /**
     * Unlike startFullResync, this resumes from the stored USN (0 when none is stored) and never
     * asks for the local USNs to be reset. REPLACE still cancels queued true-sync work.
     */
    fun scheduleUploadFix() {
        // get usn
        val mPrefs = getSharedPreferences(
            "AppPreferences",
            MODE_PRIVATE
        )
        val localUSN = mPrefs.getLong(
            "KEY_CURRENT_USN", 0L
        )

        // create work request
        val localInputData = Data.Builder()
            .putLong("KEY_SYNC_FROM_USN", localUSN)
            .putBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", true)
            .build()
        val syncWorkRequest = OneTimeWorkRequestBuilder<TrueSyncPrivateCloudWorker>()
            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
            .setInputData(localInputData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // enqueue request
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_TRUE_WORK",
            ExistingWorkPolicy.REPLACE,
            syncWorkRequest
        )
        // log to firebase
        val analytics = FirebaseAnalytics.getInstance(requireInstance())
        val bundle = Bundle()
        bundle.putString("value", "fixing")
        analytics.logEvent("fix_upload", bundle)
    }

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(
            this,
            false
        )
        this.appContainer = AppContainer()
        instance = this

        // Initialize the inner class
        lifecycleListener = AppLifecycleListener()

        // Observe the lifecycle of the application
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener)
        // Set the dark theme immediately after the application is instantiated.
        val settingsPrefs = getSharedPreferences(
            "AppPreferences",
            MODE_PRIVATE
        )
        val isDarkTheme = settingsPrefs.getBoolean(
            "enable_dark_theme_pref",
            false
        )
        // Applied in onCreate so the night mode is in place before any activity is created.
        setDarkThemeEnabled(isDarkTheme)
        FirebaseInstanceId.getInstance().id
    }

    fun hasPermission(permission: String): Boolean {
        if (!this.requiresRuntimePermissions()) {
            // if runtime permissions has been skipped, the user has permission for this action.
            return true
        }
        val granted = this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            return true
        }

        return false
    }

    /**
     * Whether runtime permissions are required.
     *
     * @return boolean - true if runtime permissions are required
     */
    fun requiresRuntimePermissions(): Boolean {
        // Fixed to true, so hasPermission always falls through to checkSelfPermission.
        return true
    }

    /**
     * Set whether or not to resume after moving to the background.
     *
     * @param resume boolean
     */
    fun setResumeOnForeground(resume: Boolean) {
        this.lifecycleListener.setResumeOnForeground(resume)
    }

    /**
     * If [setResumeOnForeground] is set to true, this method will be trigger when the app
     * resumes.
     */
    abstract fun onAppResumed()

    /**
     * Created once per process in onCreate. The BillingClient and the BillingRepository both
     * receive the same GlobalScope argument.
     */
    inner class AppContainer {

        val dataManager: BillingRepository

        init {
            val dbHelper = BillingDataSource.getInstance(
                this@EvneMexApp,
                GlobalScope,
                BillingSkus.primarySkus,
                BillingSkus.secondarySkus
            )
            this.dataManager = BillingRepository(
                dbHelper, GlobalScope
            )
        }
    }
}
