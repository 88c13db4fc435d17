/*
 * Brings one photo's stored object from Firebase Storage onto the device and records it in the
 * local database. If the local row's MD5 already equals the cloud object's, it skips the transfer
 * and only rebuilds the row from the object's custom metadata. doWork reads the id, USN and
 * storage path from its input data, fetches the metadata and picks a branch. On the download
 * branch, progress goes to the database and the row is marked downloaded with the cloud hash. When
 * WorkManager stops the work, onStopped cancels the transfer, and scheduleRetryWork either
 * requeues the same request or records a failure.
 */
package com.evnemex.workers.private_cloud.download

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.evnemex.data.AppDatabase
import com.evnemex.exceptions.PrivateCloudException
import app.secure.ImageExporter
import model.CloudStatus
import model.PhotoItem
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * As a plain Worker, doWork runs synchronously on a WorkManager background thread, so the blocking
 * Tasks.await calls below stay off the main thread.
 */
class DownloadPhotoFileWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    private val database: AppDatabase = AppDatabase.getDatabase(applicationContext)
    /**
     * Kept in a field so onStopped can cancel the running transfer; it stays null on the refresh
     * branch and until downloadPhotoFile starts.
     */
    private var photoDownloadTask: FileDownloadTask? = null

    override fun doWork(): Result {
        var objectUsn: Long
        var photoId: Long
        var storageUrl: String?

        inputData.run {
            // -1 is the fallback for a missing key; scheduleRetryWork writes these same three
            // keys, so a requeued run reads the values the stopped run had.
            photoId = getLong("KEY_PHOTO_ID", -1)
            objectUsn = getLong("KEY_OBJECT_USN", -1)
            storageUrl = getString("KEY_STORAGE_URL")
        }

        try {
            val storageRef = storage.getReference(storageUrl!!)
            // Blocks until the metadata request finishes; a failed request throws and lands in the
            // catch below.
            val cloudMetadata = Tasks.await(storageRef.metadata)
            // A missing row or hash yields null, which the null check below sends to the download
            // branch.
            val localMd5Hash = database.photoDao.findById(photoId)?.md5Hash

            // The stored record already matches the cloud object: only refresh its data instead of downloading
            return if (localMd5Hash != null && localMd5Hash == cloudMetadata.md5Hash) {

                // Required keys are read with !!, so a missing album UUID or date throws and is
                // handled like any other failure.
                val albumId = database.albumDao
                    .getIdByUuid(cloudMetadata.getCustomMetadata("KEY_ALBUM_UUID")!!)

                val metadata = cloudMetadata.customMetadataKeys

                // Both dates are stored as decimal millisecond counts; text that is not a number
                // throws NumberFormatException inside the try.
                val item = PhotoItem(
                    photoId,
                    Date(java.lang.Long.valueOf(cloudMetadata.getCustomMetadata("KEY_DATE_ADDED")!!)),
                    albumId,
                    cloudMetadata.getCustomMetadata("KEY_FILE_NAME"),
                    cloudMetadata.getCustomMetadata("KEY_MIME_TYPE"),
                    Date(java.lang.Long.valueOf(cloudMetadata.getCustomMetadata("KEY_DATE_CREATED")!!)),
                    cloudMetadata.getCustomMetadata("KEY_ORIGINAL_PATH"),
                    CloudStatus.DOWNLOADING,
                    if (metadata.contains("KEY_ORIGINAL_DISPLAY_NAME")) cloudMetadata.getCustomMetadata(
                        "KEY_ORIGINAL_DISPLAY_NAME"
                    ) else null,
                    if (metadata.contains("KEY_ORIGINAL_BUCKET_NAME")) cloudMetadata.getCustomMetadata(
                        "KEY_ORIGINAL_BUCKET_NAME"
                    ) else null,
                )

                // The update runs first so markDownloaded works on the row just rewritten from
                // cloud metadata.
                database.photoDao.updatePhoto(item)
                database.photoDao.markDownloaded(photoId, objectUsn, cloudMetadata.md5Hash!!)
                Result.success()
            } else {
                downloadPhotoFile(photoId, objectUsn, cloudMetadata.md5Hash, storageRef)
                Result.success()
            }
        } catch (exception: Exception) {
            // Reached for every failure, including DownloadPhotoCancellationException after a
            // stop; scheduleRetryWork chooses between recording the failure and requeueing.
            scheduleRetryWork(photoId, objectUsn, storageUrl!!)
            FirebaseCrashlytics.getInstance().recordException(exception)
            // Failure is returned even when a new request was queued, because that retry is a
            // separate work request and not a WorkManager retry.
            return Result.failure()
        }
    }

    private fun downloadPhotoFile(
        photoId: Long,
        objectUsn: Long,
        cloudMd5Hash: String?,
        storageRef: StorageReference
    ) {
        try {
            // The exporter only supplies the local target path that the file is written to.
            val photoExporter = ImageExporter(storageRef.name)
            photoDownloadTask = storageRef.getFile(File(photoExporter.getFilePath()))
            val executor = Executors.newSingleThreadExecutor()
            // Each progress write is handed to a single-thread executor, so it leaves the
            // listener's thread and runs in arrival order. For example, 512 of 2048 bytes gives
            // 25.0, stored as 25. With totalByteCount 0 the division gives NaN or infinity, which
            // toInt turns into 0 or Int.MAX_VALUE.
            val photoProgressListener: (FileDownloadTask.TaskSnapshot) -> Unit = { taskSnapshot ->
                try {
                    executor.submit {
                        val percents = taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount
                        database.photoDao.setProgress(photoId, percents.toInt())
                    }
                } catch (ignored: RejectedExecutionException) {
                    // Progress that arrives after the download has ended is dropped.
                }
            }
            photoDownloadTask!!.addOnProgressListener(photoProgressListener)
            try {
                // A transfer error, or a cancel from onStopped, makes this await throw.
                Tasks.await(photoDownloadTask!!)
            } finally {
                // Shutdown sits in finally so the thread is released on both outcomes; writes
                // already queued still run, and later submits are rejected and caught above.
                executor.shutdown()
            }
            // Reached only after the file is fully written; the stored cloud hash is what a later
            // run compares against to skip the transfer.
            database.photoDao.markDownloaded(
                photoId,
                objectUsn,
                cloudMd5Hash!!
            )
        } catch (exception: Exception) {
            // A stopped worker means the error came from onStopped's cancel, so the failure status
            // is not written here.
            if (isStopped) {
                throw DownloadPhotoCancellationException(photoId)
            }
            // scheduleRetryWork writes this same status again once the rethrow reaches doWork.
            database.photoDao.setCloudStatus(photoId, CloudStatus.DOWNLOAD_FAILURE)
            throw exception
        }
    }

    /**
     * Called by WorkManager, possibly while doWork is still blocked in Tasks.await; cancelling
     * makes that await throw.
     */
    override fun onStopped() {
        photoDownloadTask?.also { task ->
            if (task.isInProgress) {
                photoDownloadTask!!.cancel()
            }
        }
    }

    private fun scheduleRetryWork(photoId: Long, objectUsn: Long, storageUrl: String) {
        val preferences: SharedPreferences =
            applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

        // If the work was stopped and the private cloud is disabled, the early return leaves the
        // row's status as it was.
        if (!isStopped) {
            database.photoDao.setCloudStatus(photoId, CloudStatus.DOWNLOAD_FAILURE)
        } else {
            val privateCloudEnabled = preferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
            if (!privateCloudEnabled) {
                return
            }

            // The work was stopped while the cloud is still enabled: queue the download again
            database.photoDao.setCloudStatus(photoId, CloudStatus.WAITING_FOR_CONTENT_DOWNLOAD)
            val downloadOverWifiOnly = preferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

            // The input keys match what doWork reads, and the per-photo tag lets this request be
            // found by photo id.
            val downloadPhotoWorkRequest =
                OneTimeWorkRequestBuilder<DownloadPhotoFileWorker>().addTag("KEY_DOWNLOAD_MEDIA_WORK")
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK").addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag("KEY_DOWNLOAD_PHOTO_WORK").addTag("KEY_PHOTO_ID:$photoId")
                    .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(
                        if (downloadOverWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
                    ).build()
                ).setInputData(
                    Data.Builder().putLong("KEY_PHOTO_ID", photoId).putLong("KEY_OBJECT_USN", objectUsn)
                        .putString("KEY_STORAGE_URL", storageUrl).build()
                ).build()

            // The unique name is keyed by object USN with REPLACE, so requeueing the same object
            // replaces the earlier request instead of adding one. For example, USN 42 gives
            // KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_42.
            WorkManager.getInstance(applicationContext).beginUniqueWork(
                String.format("KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s", objectUsn.toString()),
                ExistingWorkPolicy.REPLACE,
                downloadPhotoWorkRequest
            ).enqueue()
        }
    }


    /**
     * Thrown in place of the cancel error so that doWork's catch sees a stop-specific type; the id
     * appears only in the message.
     */
    inner class DownloadPhotoCancellationException(private val photoId: Long) :
        PrivateCloudException("Downloading photo id: $photoId has failed")

}
