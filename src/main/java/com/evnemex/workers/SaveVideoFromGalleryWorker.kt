/*
 * Imports one gallery video into encrypted vault storage as background work. doWork reads the
 * source URI, album id, dates and original names from the input Data and passes them to
 * saveVideoToVault. That method encrypts the video under a random name, writes a preview frame
 * under the same name, reads the duration, inserts a VideoItem row and may then enqueue an upload
 * keyed by the new row id. Each step needs the one before it, and a failed encryption, preview or
 * duration step deletes the files written so far before rethrowing. doWork maps every exception to
 * a failure Result whose output describes it.
 */
package com.evnemex.workers

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker
import app.secure.FileDecryptor
import app.secure.VideoImageSource
import model.VideoItem
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.Date
import java.util.UUID

/**
 * Copies a video from the gallery into the app's vault, stores a preview frame and a database
 * entry for it, and schedules its upload when the private cloud is enabled.
 */
class SaveVideoFromGalleryWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * If encryption or the preview throws a KeyChainException, CryptoInitializationException or
     * IOException, or the duration cannot be parsed, the files written so far are deleted and the
     * exception is rethrown, so none of these cases leaves a stored file without a row.
     */
    @Throws(CryptoInitializationException::class, KeyChainException::class, IOException::class)
    private fun saveVideoToVault(
        videoUri: Uri,
        videoAlbumId: Int,
        dateAdded: Date,
        dateCreated: Date,
        originalPath: String?,
        originalDisplayName: String?,
        originalBucketName: String?
    ) {
        // A random UUID names both the encrypted video and its preview, so two imports of the same
        // gallery item get separate files.
        val fileName = UUID.randomUUID().toString()

        val mimeType = EvneMexApp.requireInstance().contentResolver.getType(videoUri)
        // The extension follows the MIME type, e.g. video/mp4 gives mp4, which makes fullFileName
        // <uuid>.mp4.
        val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)

        val fullFileName = "%s.%s".format(fileName, fileExtension)
        val videoFile = FileDecryptor(fullFileName)

        val inputStream: InputStream = EvneMexApp.requireInstance().contentResolver.openInputStream(videoUri)!!
        try {
            // use closes the gallery stream whether encryption finishes or throws; each catch then
            // removes a partly written vault file and rethrows.
            inputStream.use { videoFile.encrypt(it, this) }
        } catch (e: KeyChainException) {
            if (videoFile.exists()) {
                videoFile.delete()
            }
            throw e
        } catch (e: CryptoInitializationException) {
            if (videoFile.exists()) {
                videoFile.delete()
            }
            throw e
        } catch (e: IOException) {
            if (videoFile.exists()) {
                videoFile.delete()
            }
            throw e
        }

        val mediaMetadataRetriever = MediaMetadataRetriever()

        // The retriever reads the original gallery URI, not the encrypted copy, and it is released
        // in each preview catch and in the finally below.
        mediaMetadataRetriever.setDataSource(EvneMexApp.requireInstance(), videoUri)

        val previewVideoFile =
            VideoImageSource(fullFileName)

        try {
            // frameAtTime is null when no frame can be decoded, which is then reported as
            // IOException.
            previewVideoFile.writeThumbnail(mediaMetadataRetriever.frameAtTime ?: throw IOException("No frame could be decoded from the video"))
        } catch (e: KeyChainException) {
            if (previewVideoFile.exists()) {
                previewVideoFile.delete()
            }
            // The encrypted video is removed too, so a failed preview discards the whole import.
            videoFile.delete()
            mediaMetadataRetriever.release()

            throw e
        } catch (e: CryptoInitializationException) {
            if (previewVideoFile.exists()) {
                previewVideoFile.delete()
            }
            videoFile.delete()
            mediaMetadataRetriever.release()

            throw e
        } catch (e: IOException) {
            if (previewVideoFile.exists()) {
                previewVideoFile.delete()
            }
            videoFile.delete()
            mediaMetadataRetriever.release()

            throw e
        }

        // The duration metadata is milliseconds as text, e.g. "15320" parses to 15320L; a missing
        // value reaches parseLong as null and also throws NumberFormatException, which deletes
        // both files.
        val videoDurationMs = try {
            java.lang.Long.parseLong(
                mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )
            )
        } catch (e: NumberFormatException) {
            previewVideoFile.delete()
            videoFile.delete()

            throw e
        } finally {
            mediaMetadataRetriever.release()
        }

        val videoItem = VideoItem(
            0,
            dateAdded,
            videoAlbumId,
            fullFileName,
            mimeType,
            dateCreated,
            originalPath,
            null,
            originalDisplayName,
            originalBucketName,
            videoDurationMs
        )

        val database = AppDatabase.getDatabase(EvneMexApp.requireInstance())
        // The id returned by insertVideo, not the zero passed in, becomes the upload's tag, its
        // KEY_VIDEO_ID input and part of its unique work name.
        val vaultVideoId = database.videoDao.insertVideo(videoItem)

        val preferences = applicationContext
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // An unset Wi-Fi-only preference counts as true, which selects UNMETERED below; false
        // allows any CONNECTED network.
        val shouldSyncOverWiFiOnly = preferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

        if (preferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
            && !EvneMexApp.requireInstance().isUnlocked) {
            val uploadContentWorkRequest = OneTimeWorkRequest.Builder(UploadVideoContentWorker::class.java)
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .addTag("KEY_UPLOAD_MEDIA_WORK")
                .addTag("KEY_UPLOAD_VIDEO_WORK")
                .addTag("KEY_MEDIA_SYNC_WORK")
                .addTag(vaultVideoId.toString())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (shouldSyncOverWiFiOnly) { NetworkType.UNMETERED } else { NetworkType.CONNECTED })
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putLong("KEY_VIDEO_ID", vaultVideoId)
                        .build()
                )
                .build()

            // For row 42 the name is KEY_UNIQUE_UPLOAD_VIDEO_WORK_42, and KEEP leaves an
            // unfinished upload for that id in place instead of queuing a second one.
            WorkManager
                .getInstance(applicationContext)
                .enqueueUniqueWork(
                    "KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s".format(vaultVideoId.toString()),
                    ExistingWorkPolicy.KEEP,
                    uploadContentWorkRequest
                )
        }
    }

    override fun doWork(): Result {
        val imageUri = inputData.getString("KEY_IMAGE_URI")
        // Missing numbers fall back to -1, so a missing date becomes Date(-1), one millisecond
        // before the epoch.
        val videoAlbumId = inputData.getInt("KEY_ALBUM_ID", -1)

        val dateAdded = inputData.getLong("KEY_DATE_ADDED", -1)
        val dateCreated = inputData.getLong("KEY_DATE_CREATED", -1)

        val originalPath = inputData.getString("KEY_ORIGINAL_PATH")
        val originalDisplayName = inputData.getString("KEY_ORIGINAL_DISPLAY_NAME")
        val originalBucketName = inputData.getString("KEY_ORIGINAL_BUCKET_NAME")

        val uri = Uri.parse(imageUri)

        try {
            saveVideoToVault(uri, videoAlbumId, Date(dateAdded), Date(dateCreated), originalPath, originalDisplayName, originalBucketName)
        } catch (e: InterruptedIOException) {
            // InterruptedIOException extends IOException and is caught first, so it always reports
            // the URI and message and never reaches the ENOSPC check below.
            FirebaseCrashlytics.getInstance().recordException(e)

            return Result.failure(
                Data.Builder()
                    .putString("KEY_IMAGE_URI", imageUri)
                    .putString("KEY_ERROR_MSG", e.message)
                    .build()
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)

            // An IOException whose message contains ENOSPC, the errno for a full disk, returns
            // only the no-space flag, without the URI.
            val result: Result =
                if (e is IOException && e.message?.contains("ENOSPC") == true) {
                    Result.failure(
                        Data.Builder()
                            .putBoolean("KEY_ERROR_NO_SPACE", true)
                            .build()
                    )
                } else if (e is EvneMexApp.FileEncryptionKeyIsNull) {
                    Result.failure(
                        Data.Builder()
                            .putBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", true)
                            .build()
                    )
                } else {
                    // Every other exception, including NumberFormatException from the duration
                    // step, returns the URI and message so the caller can tell which import
                    // failed.
                    Result.failure(
                        Data.Builder()
                            .putString("KEY_IMAGE_URI", imageUri)
                            .putString("KEY_ERROR_MSG", e.message)
                            .build()
                    )
                }

            return result
        }

        return Result.success()
    }
}
