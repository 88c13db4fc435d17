/*
 * Brings one video onto the device from Firebase Storage: first its thumbnail from a per-user
 * thumbnails folder, then the video object itself. If the local row's MD5 equals the cloud
 * object's, nothing is transferred and the row is rebuilt from custom metadata, including the
 * video length. doWork reads id, USN and storage path from input data and chooses the branch.
 * downloadVideoFile awaits the two transfers one after the other and sends progress for the video
 * part only. onStopped cancels whichever transfer is running, and the resulting exception leads
 * scheduleRetryWork to requeue the request when the private cloud is still enabled. Any other
 * failure records DOWNLOAD_FAILURE, and every failure returns Result.failure.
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.evnemex.data.AppDatabase
import com.evnemex.exceptions.PrivateCloudException
import app.secure.FileDecryptor
import app.secure.VideoImageSource
import model.CloudStatus
import model.VideoItem
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * doWork runs synchronously on a WorkManager background thread, which is what allows the blocking
 * Tasks.await calls.
 */
class DownloadVideoFileWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    private val database: AppDatabase = AppDatabase.getDatabase(applicationContext)
    /**
     * Both tasks sit in fields so onStopped can cancel whichever one is in flight; each stays null
     * until its transfer starts.
     */
    private var thumbnailDownloadTask: FileDownloadTask? = null
    private var videoDownloadTask: FileDownloadTask? = null

    override fun doWork(): Result {
        var objectUsn: Long
        var videoId: Long
        var storageUrl: String?

        inputData.run {
            // -1 is the fallback for a missing key; scheduleRetryWork writes the same three keys
            // for a requeued run.
            videoId = getLong("KEY_VIDEO_ID", -1)
            objectUsn = getLong("KEY_OBJECT_USN", -1)
            storageUrl = getString("KEY_STORAGE_URL")
        }

        try {
            val storageRef = storage.getReference(storageUrl!!)
            // The thumbnail path combines the signed-in user's uid with the video object's name,
            // so both files share a name in different folders.
            val thumbnailRef =
                storage.getReference(
                    String.format(
                        "users/%s/vid_thumbnails/%s",
                        FirebaseAuth.getInstance().uid,
                        storageRef.name
                    )
                )
            // Blocks for the object's metadata; a failed request throws into the catch below.
            val cloudMetadata = Tasks.await(storageRef.metadata)
            val localMd5Hash = database.videoDao.findById(videoId)?.md5Hash

            // The stored record already matches the cloud object: only refresh its data instead of downloading
            return if (localMd5Hash == cloudMetadata.md5Hash) {

                // Album UUID, both dates and the video length are required and read with !!; a
                // missing key throws and is treated like any other failure.
                val albumId = database.albumDao.getIdByUuid(cloudMetadata.getCustomMetadata("KEY_ALBUM_UUID")!!)

                val metadata = cloudMetadata.customMetadataKeys

                // Dates and length are parsed from decimal text with Long.valueOf; non-numeric
                // text throws NumberFormatException inside the try.
                val item = VideoItem(
                    videoId,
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
                    java.lang.Long.valueOf(cloudMetadata.getCustomMetadata("KEY_VIDEO_LENGTH")!!)
                )

                // The update runs first so markDownloaded works on the row just rebuilt from cloud
                // metadata.
                database.videoDao.updateVideo(item)
                // The cloud hash stored here is what the next run compares against to take this
                // refresh branch again.
                database.videoDao.markDownloaded(videoId, objectUsn, cloudMetadata.md5Hash!!)
                Result.success()
            } else {
                downloadVideoFile(videoId, objectUsn, cloudMetadata.md5Hash, thumbnailRef, storageRef)
                Result.success()
            }
        } catch (exception: Exception) {
            // Reached for every failure, including DownloadVideoCancellationException after a
            // stop; scheduleRetryWork decides between recording the failure and requeueing.
            scheduleRetryWork(videoId, objectUsn, storageUrl!!)
            FirebaseCrashlytics.getInstance().recordException(exception)
            return Result.failure()
        }
    }

    private fun downloadVideoFile(
        videoId: Long,
        objectUsn: Long,
        cloudMd5Hash: String?,
        thumbnailRef: StorageReference,
        storageRef: StorageReference
    ) {
        try {
            // Unlike the refresh branch, the existing row is moved to DOWNLOADING before any
            // transfer starts.
            database.videoDao.setCloudStatus(videoId, CloudStatus.DOWNLOADING)
            val thumbnailExporter = VideoImageSource(thumbnailRef.name)
            thumbnailDownloadTask = thumbnailRef.getFile(File(thumbnailExporter.getFilePath()))
            // The thumbnail must finish before the video transfer begins; a thumbnail error skips
            // the video entirely.
            Tasks.await(thumbnailDownloadTask!!)
            val videoExporter =
                FileDecryptor(storageRef.name)
            videoDownloadTask = storageRef.getFile(File(videoExporter.getFilePath()))
            // The executor moves progress writes off the listener's thread and keeps them in
            // order. For example, 3 MB of 12 MB gives 25.0, stored as 25. A zero totalByteCount
            // yields NaN or infinity, which toInt makes 0 or Int.MAX_VALUE.
            val executor = Executors.newSingleThreadExecutor()
            val videoProgressListener: (FileDownloadTask.TaskSnapshot) -> Unit = { taskSnapshot ->
                try {
                    executor.submit {
                        val percents = taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount
                        database.videoDao.setProgress(videoId, percents.toInt())
                    }
                } catch (ignored: RejectedExecutionException) {
                }
            }
            videoDownloadTask!!.addOnProgressListener(videoProgressListener)
            try {
                Tasks.await(videoDownloadTask!!)
            } finally {
                // Shutdown in finally frees the thread whether the await returned or threw.
                executor.shutdown()
            }
            // Runs only after both files are written.
            database.videoDao.markDownloaded(videoId, objectUsn, cloudMd5Hash!!)
        } catch (exception: Exception) {
            // Being stopped means the error came from onStopped's cancel, so no failure status is
            // written here.
            if (isStopped) {
                throw DownloadVideoCancellationException(videoId)
            }
            database.videoDao.setCloudStatus(videoId, CloudStatus.DOWNLOAD_FAILURE)
            throw exception
        }
    }

    /**
     * Either transfer may be running when WorkManager stops the work; cancelling it makes the
     * blocked await in downloadVideoFile throw.
     */
    override fun onStopped() {
        thumbnailDownloadTask?.also { task ->
            if (task.isInProgress) {
                thumbnailDownloadTask!!.cancel()
            }
        }
        videoDownloadTask?.also { task ->
            if (task.isInProgress) {
                videoDownloadTask!!.cancel()
            }
        }
    }

    private fun scheduleRetryWork(videoId: Long, objectUsn: Long, storageUrl: String) {
        val preferences: SharedPreferences =
            applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

        // On a genuine failure the status is written here a second time after downloadVideoFile's
        // own write; if stopped with the cloud disabled, the return leaves the status unchanged.
        if (!isStopped) {
            database.videoDao.setCloudStatus(videoId, CloudStatus.DOWNLOAD_FAILURE)
        } else {
            val privateCloudEnabled = preferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
            if (!privateCloudEnabled) {
                return
            }
            // The work was stopped while the cloud is still enabled: queue the download again
            database.videoDao.setCloudStatus(videoId, CloudStatus.WAITING_FOR_CONTENT_DOWNLOAD)
            val downloadOverWifiOnly = preferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

            // The data keys match doWork's reads; the network constraint is UNMETERED unless the
            // wifi-only preference is off, and that preference defaults to true.
            val downloadVideoWorkRequest =
                OneTimeWorkRequestBuilder<DownloadVideoFileWorker>().addTag("KEY_DOWNLOAD_MEDIA_WORK")
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK").addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag("KEY_DOWNLOAD_VIDEO_WORK").addTag("KEY_VIDEO_ID:$videoId")
                    .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(
                        if (downloadOverWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
                    ).build()
                ).setInputData(
                    Data.Builder().putLong("KEY_OBJECT_USN", objectUsn).putLong("KEY_VIDEO_ID", videoId)
                        .putString("KEY_STORAGE_URL", storageUrl).build()
                ).build()

            // The name is unique per object USN with REPLACE, so repeated stops of the same object
            // leave one pending request. For example, USN 7 gives
            // KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_7.
            WorkManager.getInstance(applicationContext).beginUniqueWork(
                String.format("KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s", objectUsn.toString()),
                ExistingWorkPolicy.REPLACE,
                downloadVideoWorkRequest
            ).enqueue()
        }
    }

    /**
     * Replaces the cancel error so that doWork's catch sees a stop-specific type; the id is used
     * only in the message.
     */
    inner class DownloadVideoCancellationException(private val videoId: Long) :
        PrivateCloudException("Downloading Video id: $videoId has failed")

}
