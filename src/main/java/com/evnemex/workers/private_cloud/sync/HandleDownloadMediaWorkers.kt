/*
 * Pulls the signed-in user's photo and video change records from Firestore in ascending USN order
 * and reconciles each one against the local database. For each record it either deletes the local
 * copy, inserts a new row, or skips it, and queues one background download per record that needs a
 * file. doWork finishes the photo pass before it starts the video pass. Each pass reads pages of
 * up to 100 documents whose USN exceeds the last one handled, and new rows are built from Cloud
 * Storage custom metadata. Each download job is unique per USN and requires either an unmetered
 * network or any connection, depending on a shared preference.
 */
package com.evnemex.workers.private_cloud.sync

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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.download.DownloadPhotoFileWorker
import com.evnemex.workers.private_cloud.download.DownloadVideoFileWorker
import app.secure.FileDecryptor
import app.secure.ImageExporter
import app.secure.VideoImageSource
import java.util.Date
import model.CloudStatus
import model.PhotoItem
import model.VideoItem

/**
 * Runs synchronously on a WorkManager background thread, which is why every Firebase task below
 * can be blocked on with Tasks.await instead of using callbacks.
 */
class HandleDownloadMediaWorkers(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * database and albumDatabase come from the same getDatabase call; photo and video rows are
     * read through the first, album IDs through the second.
     */
    private val database: AppDatabase = AppDatabase.getDatabase(applicationContext)
    private val workManager: WorkManager = WorkManager.getInstance(applicationContext)
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    private val albumDatabase: AppDatabase = AppDatabase.getDatabase(applicationContext)

    override fun doWork(): Result {
        // Starting cursor. If the key is absent it is -1, which both sync loops treat as their
        // stop value, so no query runs and the work reports success.
        val usn = inputData.getLong("KEY_SYNC_FROM_USN", -1)

        try {
            // The photo pass runs to completion before any video query is sent.
            syncPhotos(usn)

            syncVideos(usn)
        } catch (e: Exception) {
            // Only page-level failures reach here, such as a failed Tasks.await on the query,
            // since per-document errors are caught inside the batch methods. A photo-pass failure
            // therefore skips the video pass entirely.
            FirebaseCrashlytics.getInstance().recordException(e)
            return Result.failure()
        }
        return Result.success()
    }

    // Keeps fetching batches until one comes back empty (-1).
    private fun syncPhotos(usn: Long) {
        var usn = usn
        // Example: starting at 0 with photos at USNs 1 to 250, the pages return 100, 200 and 250,
        // then a page with no documents returns -1 and the loop ends.
        while (usn != -1L) {
            usn = fetchPhotoBatch(usn)
        }
    }

    // Handles one batch of photo documents and returns the last USN seen, or -1 if the batch was empty.
    private fun fetchPhotoBatch(usn: Long): Long {
        val userID = auth.uid
        // auth.uid is nullable, and String.format writes a null uid as the text null in the path.
        val path = String.format("users/%s/photos", userID)
        // Only documents with USN strictly greater than the cursor are returned, sorted ascending
        // and capped at 100. The last document iterated therefore holds the page's largest USN.
        val query = firestore.collection(path)
            .whereGreaterThan("USN", usn)
            .limit(100)
            .orderBy("USN")

        val documents = Tasks.await(query.get()).iterator()
        // Stays -1 only when no document's USN was read, which is what ends the calling loop.
        var photoUSN: Long = -1

        while (documents.hasNext()) {
            val document = documents.next()

            try {
                val photoID = document.id
                // A missing USN field makes !! throw, and the per-document catch records it;
                // photoUSN then keeps the previous document's value.
                photoUSN = document.getLong("USN")!!
                // The Firestore document path is reused as the Cloud Storage object path and
                // handed to the download worker.
                val storageUrl = document.reference.path

                // The Firestore document ID is the key matched against the local file name.
                val photoItem = database.photoDao.findByFileName(photoID)
                if (photoItem == null) {
                    // Any is_delete field, whatever its value, marks the record as deleted; with
                    // no local copy there is nothing to remove or download.
                    if (document.contains("is_delete")) {
                        continue
                    }
                    val storageRef = storage.getReference(storageUrl)
                    // Blocks until the storage object's metadata arrives; if the fetch fails,
                    // await throws and no row is inserted for this document.
                    val metadata = Tasks.await(storageRef.metadata)

                    val albumUUID = metadata.getCustomMetadata("KEY_ALBUM_UUID")
                    // Album UUID, date added and date created are required. A missing key throws
                    // at !! before the insert, so the document leaves no partial row.
                    val albumId = albumDatabase.albumDao.getIdByUuid(albumUUID!!)
                    val metadataKeys = metadata.customMetadataKeys
                    // The metadata value is read as epoch milliseconds, so the string 1000 becomes
                    // one second after the epoch.
                    val dateAdded = Date(metadata.getCustomMetadata("KEY_DATE_ADDED")!!.toLong())
                    val fileName = metadata.getCustomMetadata("KEY_FILE_NAME")
                    val mimeType = metadata.getCustomMetadata("KEY_MIME_TYPE")
                    val dateCreated = Date(metadata.getCustomMetadata("KEY_DATE_CREATED")!!.toLong())
                    val originalPath = metadata.getCustomMetadata("KEY_ORIGINAL_PATH")
                    val status = CloudStatus.DOWNLOADING
                    // Optional keys are checked in customMetadataKeys first, so absent ones are
                    // stored as null.
                    val originalDisplayName =
                        if (metadataKeys.contains("KEY_ORIGINAL_DISPLAY_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_DISPLAY_NAME") else null
                    val originalBucketName =
                        if (metadataKeys.contains("KEY_ORIGINAL_BUCKET_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_BUCKET_NAME") else null

                    // The row is written with status DOWNLOADING before any file transfer starts.
                    // The returned row ID is what the download worker receives and what its tag
                    // carries.
                    val photoId = AppDatabase.getDatabase(EvneMexApp.requireInstance())
                        .photoDao.insertPhoto(
                            PhotoItem(
                                0,
                                dateAdded,
                                albumId,
                                fileName,
                                mimeType,
                                dateCreated,
                                originalPath,
                                status, originalDisplayName,
                                originalBucketName
                            )
                        )

                    val sharedPreferences =
                        applicationContext.getSharedPreferences(
                            "AppPreferences",
                            Context.MODE_PRIVATE
                        )

                    // Defaults to true, so downloads wait for an unmetered network unless the
                    // preference has been set to false.
                    val syncOverWifiOnly =
                        sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    val networkType: NetworkType =
                        if (!syncOverWifiOnly) NetworkType.CONNECTED else NetworkType.UNMETERED

                    // These WorkManager tags let work be queried or cancelled at several levels:
                    // all media sync work, all photo downloads, one USN, one storage path or one
                    // photo ID.
                    val workRequest =
                        OneTimeWorkRequest.Builder(DownloadPhotoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(photoUSN.toString())
                            .addTag(storageUrl)
                            .addTag("KEY_PHOTO_ID:" + photoId)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                            .setInputData(
                                Data.Builder()
                                    .putLong(
                                        "KEY_PHOTO_ID",
                                        photoId
                                    )
                                    .putLong(
                                        "KEY_OBJECT_USN",
                                        photoUSN
                                    )
                                    .putString(
                                        "KEY_STORAGE_URL",
                                        storageUrl
                                    )
                                    .build()
                            )
                            .build()

                    // The name depends only on the USN; for example, USN 42 gives
                    // KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_42. With KEEP, a request already pending or
                    // running under that name stays and this one is dropped.
                    val uniqueWorkTag = java.lang.String.format(
                        "KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s",
                        photoUSN.toString()
                    )
                    workManager
                        .enqueueUniqueWork(
                            uniqueWorkTag,
                            ExistingWorkPolicy.KEEP,
                            workRequest
                        )
                } else {
                    if (document.contains("is_delete")) {
                        // For a known item the deletion marker removes the stored image through
                        // ImageExporter when a file name exists. The database row is deleted even
                        // when fileName is null.
                        val photoPath = photoItem.fileName
                        photoPath?.let { ImageExporter(it).delete() }
                        AppDatabase.getDatabase(EvneMexApp.requireInstance())
                            .photoDao
                            .deletePhoto(photoItem.id)
                        continue
                    }

                    // A local USN equal to or greater than the remote one means the row is already
                    // current, so it is skipped. A null local USN always falls through to a fresh
                    // download.
                    var localUsn = photoItem.usn
                    if (localUsn != null && localUsn == photoUSN) {
                        continue
                    }

                    if (localUsn != null && photoUSN <= localUsn) {
                        continue
                    }

                    val sharedPreferences =
                        applicationContext.getSharedPreferences(
                            "AppPreferences",
                            Context.MODE_PRIVATE
                        )

                    val syncOverWifiOnly =
                        sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    val networkType: NetworkType =
                        if (!syncOverWifiOnly) NetworkType.CONNECTED else NetworkType.UNMETERED

                    // Unlike the new-item branch, no row is inserted; the existing row ID goes
                    // into the input data and the ID tag.
                    val workRequest =
                        OneTimeWorkRequest.Builder(DownloadPhotoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag("KEY_PHOTO_ID:" + photoItem.id)
                            .addTag(photoUSN.toString())
                            .addTag(storageUrl)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                            .setInputData(
                                Data.Builder()
                                    .putLong(
                                        "KEY_PHOTO_ID",
                                        photoItem.id
                                    )
                                    .putLong(
                                        "KEY_OBJECT_USN",
                                        photoUSN
                                    )
                                    .putString(
                                        "KEY_STORAGE_URL",
                                        storageUrl
                                    )
                                    .build()
                            )
                            .build()

                    // The name scheme matches the new-item branch, so an unfinished download for
                    // the same USN absorbs this request.
                    val uniqueWorkTag =
                        java.lang.String.format("KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s", photoUSN.toString())

                    workManager
                        .enqueueUniqueWork(
                            uniqueWorkTag,
                            ExistingWorkPolicy.KEEP,
                            workRequest
                        )
                }
            } catch (e: Exception) {
                // The failure is logged and the loop moves to the next document. If this
                // document's USN was already read, the returned cursor still moves past it, so it
                // is not retried in this run.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        // With ascending order this is the largest USN in the page and becomes the next query's
        // lower bound.
        return photoUSN
    }

    // Keeps fetching batches until one comes back empty (-1).
    private fun syncVideos(usn: Long) {
        var usn = usn
        while (usn != -1L) {
            usn = fetchVideoBatch(usn)
        }
    }

    // Handles one batch of video documents and returns the last USN seen, or -1 if the batch was empty.
    private fun fetchVideoBatch(usn: Long): Long {
        // Same cursor scheme as the photo pass, but over the user's videos collection.
        val userID = auth.uid
        val path = String.format("users/%s/videos", userID)
        val query = firestore.collection(path)
            .whereGreaterThan("USN", usn)
            .limit(100)
            .orderBy("USN")

        val documents = Tasks.await(query.get()).iterator()
        // Ends the video loop when it is still -1 after the page, which happens when no document's
        // USN could be read.
        var videoUSN: Long = -1

        while (documents.hasNext()) {
            val document = documents.next()

            try {
                val videoID = document.id
                // A missing USN throws here, and the catch below skips this document without
                // changing videoUSN.
                videoUSN = document.getLong("USN")!!
                val storageUrl = document.reference.path

                // Video rows are matched by Firestore document ID against the stored file name,
                // like photos.
                val videoItem = database.videoDao.findByFileName(videoID)
                if (videoItem == null) {
                    // A deletion marker for a video that was never stored locally needs no action.
                    if (document.contains("is_delete")) {
                        continue
                    }

                    val storageRef = storage.getReference(storageUrl)
                    // Blocks on the storage metadata fetch; a failure here aborts only this
                    // document.
                    val metadata = Tasks.await(storageRef.metadata)

                    val albumUUID = metadata.getCustomMetadata("KEY_ALBUM_UUID")
                    // A missing album UUID throws before the insert, as in the photo pass.
                    val albumId = albumDatabase.albumDao.getIdByUuid(albumUUID!!)
                    val metadataKeys = metadata.customMetadataKeys
                    val dateAdded = Date(metadata.getCustomMetadata("KEY_DATE_ADDED")!!.toLong())
                    val fileName = metadata.getCustomMetadata("KEY_FILE_NAME")
                    val mimeType = metadata.getCustomMetadata("KEY_MIME_TYPE")
                    val dateCreated = Date(metadata.getCustomMetadata("KEY_DATE_CREATED")!!.toLong())
                    val originalPath = metadata.getCustomMetadata("KEY_ORIGINAL_PATH")
                    val status = CloudStatus.DOWNLOADING
                    val originalDisplayName =
                        if (metadataKeys.contains("KEY_ORIGINAL_DISPLAY_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_DISPLAY_NAME") else null
                    val originalBucketName =
                        if (metadataKeys.contains("KEY_ORIGINAL_BUCKET_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_BUCKET_NAME") else null
                    // Video length is extra required metadata; if it is absent or not a number,
                    // the document is skipped before any row is written.
                    val length = metadata.getCustomMetadata("KEY_VIDEO_LENGTH")!!.toLong()

                    // The inserted row's ID is passed to DownloadVideoFileWorker as KEY_VIDEO_ID.
                    val videoId = AppDatabase.getDatabase(EvneMexApp.requireInstance())
                        .videoDao
                        .insertVideo(
                            VideoItem(
                                0,
                                dateAdded,
                                albumId,
                                fileName,
                                mimeType,
                                dateCreated,
                                originalPath,
                                status, originalDisplayName,
                                originalBucketName,
                                length
                            )
                        )

                    val sharedPreferences =
                        applicationContext.getSharedPreferences(
                            "AppPreferences",
                            Context.MODE_PRIVATE
                        )

                    // When the preference is unset this is true, which selects UNMETERED below.
                    val syncOverWifiOnly =
                        sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    val networkType: NetworkType =
                        if (!syncOverWifiOnly) NetworkType.CONNECTED else NetworkType.UNMETERED

                    // The tags mirror the photo request, with video-specific group and ID tags in
                    // their place.
                    val workRequest =
                        OneTimeWorkRequest.Builder(DownloadVideoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(videoUSN.toString())
                            .addTag(storageUrl)
                            .addTag("KEY_VIDEO_ID:" + videoId)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                            .setInputData(
                                Data.Builder()
                                    .putLong(
                                        "KEY_VIDEO_ID",
                                        videoId
                                    )
                                    .putLong(
                                        "KEY_OBJECT_USN",
                                        videoUSN
                                    )
                                    .putString(
                                        "KEY_STORAGE_URL",
                                        storageUrl
                                    )
                                    .build()
                            )
                            .build()

                    // One download per video USN; KEEP leaves any unfinished job with this name in
                    // place.
                    val uniqueWorkTag = java.lang.String.format(
                        "KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s",
                        videoUSN.toString()
                    )
                    workManager
                        .enqueueUniqueWork(
                            uniqueWorkTag,
                            ExistingWorkPolicy.KEEP,
                            workRequest
                        )
                } else {
                    if (document.contains("is_delete")) {
                        // delete() is called on both FileDecryptor and VideoImageSource built from
                        // the stored name, but only when a name exists. The row is removed either
                        // way.
                        val videoPath = videoItem.fileName
                        if (videoPath != null) {
                            FileDecryptor(videoPath).delete()
                            VideoImageSource(videoPath).delete()
                        }
                        AppDatabase.getDatabase(EvneMexApp.requireInstance())
                            .videoDao
                            .deleteVideo(videoItem.id)
                        continue
                    }

                    // The remote USN must be strictly newer than the local one for a re-download
                    // to be queued.
                    var localUsn = videoItem.usn
                    if (localUsn != null && localUsn == videoUSN) {
                        continue
                    }

                    if (localUsn != null && videoUSN <= localUsn) {
                        continue
                    }

                    val sharedPreferences =
                        applicationContext.getSharedPreferences(
                            "AppPreferences",
                            Context.MODE_PRIVATE
                        )

                    val syncOverWifiOnly =
                        sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    val networkType: NetworkType =
                        if (!syncOverWifiOnly) NetworkType.CONNECTED else NetworkType.UNMETERED

                    // Re-queues the download against the existing video row rather than inserting
                    // a new one.
                    val workRequest =
                        OneTimeWorkRequest.Builder(DownloadVideoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(videoUSN.toString())
                            .addTag(storageUrl)
                            .addTag("KEY_VIDEO_ID:" + videoItem.id)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                            .setInputData(
                                Data.Builder()
                                    .putLong(
                                        "KEY_VIDEO_ID",
                                        videoItem.id
                                    )
                                    .putLong(
                                        "KEY_OBJECT_USN",
                                        videoUSN
                                    )
                                    .putString(
                                        "KEY_STORAGE_URL",
                                        storageUrl
                                    )
                                    .build()
                            )
                            .build()

                    // Shares the naming scheme with the new-video branch, so at most one
                    // unfinished job per USN survives.
                    val uniqueWorkTag = java.lang.String.format(
                        "KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s",
                        videoUSN.toString()
                    )
                    workManager
                        .enqueueUniqueWork(
                            uniqueWorkTag,
                            ExistingWorkPolicy.KEEP,
                            workRequest
                        )
                }
            } catch (e: Exception) {
                // Per-document errors are reported to Crashlytics and never fail the whole work
                // run.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        // Returns -1 only for an empty page; otherwise it returns the cursor for the next
        // fetchVideoBatch call.
        return videoUSN
    }
}
