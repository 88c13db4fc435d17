/*
 * Makes one call to a Firebase callable function to learn the server USN, then enqueues a chain of
 * sync workers chosen by comparing that value with the KEY_SYNC_FROM_USN input. An optional reset
 * first wipes local cloud info and the stored USNs. When the two USNs are equal, at most the three
 * upload workers are queued. When they differ, the three download workers are queued, optionally
 * followed by the uploads, and the server USN is stored locally. Every chain is enqueued under the
 * single unique name KEY_SYNC_UNIQUE_ACTUAL_WORKERS, so a new chain either replaces or yields to
 * one already queued.
 */
package com.evnemex.workers.private_cloud

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.sync.HandleDownloadAlbumWorkers
import com.evnemex.workers.private_cloud.sync.HandleDownloadMediaWorkers
import com.evnemex.workers.private_cloud.sync.HandleDownloadVaultDataWorker
import com.evnemex.workers.private_cloud.sync.HandleUploadAlbumsWorkers
import com.evnemex.workers.private_cloud.sync.HandleUploadMediaWorker
import com.evnemex.workers.private_cloud.sync.HandleUploadVaultDataWorker

/**
 * This worker returns success as soon as a chain is enqueued; the chained workers do the
 * transfers, and their outcome does not change this worker's Result.
 */
class TrueSyncPrivateCloudWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Used only for the getServerUSN call.
     */
    private val functions = FirebaseFunctions.getInstance()
    /**
     * Used only by the reset below to clear cloud info from photo, video and album rows.
     */
    private val database = AppDatabase.getDatabase(applicationContext)

    override fun doWork(): Result {
        // The reset runs before the try, then clears cloud info on all three tables and zeroes
        // both stored USNs before the server is asked anything.
        if (inputData.getBoolean("KEY_SHOULD_RESET_LOCAL_USNS_BEFORE_SYNC", false)) {
            database.photoDao.clearAllCloudInfo()
            database.videoDao.clearAllCloudInfo()
            database.albumDao.clearAllCloudInfo()

            val preferences = applicationContext
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val preferencesEditor = preferences.edit()

            preferencesEditor.putLong("KEY_VAULT_DATA_USN", 0)
            preferencesEditor.putLong("KEY_CURRENT_USN", 0)

            preferencesEditor.apply()
        }

        // The reset writes only preferences, while this value comes from input data, so a reset
        // does not change where the sync starts.
        val syncFromUSN = inputData.getLong("KEY_SYNC_FROM_USN", 0L)

        try {
            // Tasks.await blocks this background thread until the call returns; a failed call
            // throws, and the catch below returns failure with nothing enqueued.
            val getServerUSNTask = functions.getHttpsCallable("getServerUSN").call()
            // The response is read through its text, e.g. 57 becomes 57L; text that is not a whole
            // number throws NumberFormatException, handled by the same catch.
            val currentServerUSN = Tasks.await(getServerUSNTask).data.toString().toLong()

            // The three upload requests are built before the branch because both paths use them;
            // each run enqueues them at most once.
            val handleUploadVaultDataWorker =
                OneTimeWorkRequest.Builder(HandleUploadVaultDataWorker::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setInputData(Data.Builder()
                        .putLong("KEY_SYNC_FROM_USN", syncFromUSN)
                        .build()
                    )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()

            val handleUploadAlbumsWorker =
                OneTimeWorkRequest.Builder(HandleUploadAlbumsWorkers::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("KEY_SYNC_FROM_USN", syncFromUSN)
                            .build()
                    )
                    .build()

            val handleUploadMediaWorker =
                OneTimeWorkRequest.Builder(HandleUploadMediaWorker::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("KEY_SYNC_FROM_USN", syncFromUSN)
                            .build()
                    )
                    .build()

            // Start upload only
            if (syncFromUSN == currentServerUSN) {
                // With equal USNs, e.g. 40 and 40, no download runs and uploads run only if
                // requested; the early return also skips the KEY_CURRENT_USN write at the end.
                if (inputData.getBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", false)) {
                    // REPLACE cancels any unfinished chain under this name; then() starts each
                    // worker only after the previous one succeeds, so vault data goes before
                    // albums and albums before media.
                    WorkManager
                        .getInstance(applicationContext)
                        .beginUniqueWork(
                            "KEY_SYNC_UNIQUE_ACTUAL_WORKERS",
                            ExistingWorkPolicy.REPLACE,
                            handleUploadVaultDataWorker
                        )
                        .then(handleUploadAlbumsWorker)
                        .then(handleUploadMediaWorker)
                        .enqueue()
                }
                return Result.success()
            }


            // FULL SYNC
            val handleDownloadVaultDataWorker =
                OneTimeWorkRequest.Builder(HandleDownloadVaultDataWorker::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("KEY_SYNC_FROM_USN", syncFromUSN)
                            .build()
                    )
                    .build()

            val handleDownloadAlbumsWorker =
                OneTimeWorkRequest.Builder(HandleDownloadAlbumWorkers::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("KEY_SYNC_FROM_USN", syncFromUSN)
                            .build()
                    )
                    .build()

            val handleDownloadMediaWorker =
                OneTimeWorkRequest.Builder(HandleDownloadMediaWorkers::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("KEY_SYNC_FROM_USN", syncFromUSN)
                            .build()
                    )
                    .build()

            // With differing USNs, e.g. 40 locally and 45 on the server, vault data, albums and
            // media are downloaded in that order, and any uploads follow them in the same chain.
            if (inputData.getBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", false)) {
                WorkManager
                    .getInstance(applicationContext)
                    .beginUniqueWork(
                        "KEY_SYNC_UNIQUE_ACTUAL_WORKERS",
                        ExistingWorkPolicy.REPLACE,
                        handleDownloadVaultDataWorker
                    )
                    .then(handleDownloadAlbumsWorker)
                    .then(handleDownloadMediaWorker)
                    .then(handleUploadVaultDataWorker)
                    .then(handleUploadAlbumsWorker)
                    .then(handleUploadMediaWorker)
                    .enqueue()
            } else {
                // KEEP leaves an unfinished chain under this name running and drops this
                // download-only chain instead.
                WorkManager
                    .getInstance(applicationContext)
                    .beginUniqueWork(
                        "KEY_SYNC_UNIQUE_ACTUAL_WORKERS",
                        ExistingWorkPolicy.KEEP,
                        handleDownloadVaultDataWorker
                    )
                    .then(handleDownloadAlbumsWorker)
                    .then(handleDownloadMediaWorker)
                    .enqueue()
            }

            val preferences = applicationContext
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val preferencesEditor = preferences.edit()

            // The server USN is saved as soon as the chain is enqueued, not when it finishes; in
            // the 40/45 example KEY_CURRENT_USN becomes 45 here.
            preferencesEditor.putLong("KEY_CURRENT_USN", currentServerUSN)
            preferencesEditor.apply()

        } catch (e: Exception) {
            // The exception is recorded, and the run ends with a plain failure carrying no output
            // Data.
            FirebaseCrashlytics.getInstance().recordException(e)

            return Result.failure()
        }

        return Result.success()
    }
}
