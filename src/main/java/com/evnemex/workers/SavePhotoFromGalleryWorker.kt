/*
 * Background job that copies one image from a content URI into the encrypted store, carrying the
 * source's dates, path, display name and bucket name from its input Data. savePhotoFromUri asks
 * the content resolver for the MIME type to pick the extension, then encrypts the resolver stream
 * through ImageExporter under a random UUID name. It inserts a PhotoItem and, with the private
 * cloud enabled while the app is not unlocked, enqueues a unique upload for the new row. doWork
 * reports failures to Crashlytics and maps them to the same Data keys the browser worker uses.
 */
package com.evnemex.workers

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import model.PhotoItem
import app.secure.ImageExporter
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Date
import java.util.UUID

class SavePhotoFromGalleryWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val imageUrl = inputData.getString("KEY_IMAGE_URI")
        val albumId = inputData.getInt("KEY_ALBUM_ID", -1)
        // Missing dates default to -1, which Date turns into one millisecond before the epoch.
        val dateAdded = inputData.getLong("KEY_DATE_ADDED", -1)
        val dateCreated = inputData.getLong("KEY_DATE_CREATED", -1)
        val originalPath = inputData.getString("KEY_ORIGINAL_PATH")
        val originalDisplayName = inputData.getString("KEY_ORIGINAL_DISPLAY_NAME")
        val originalBucketName = inputData.getString("KEY_ORIGINAL_BUCKET_NAME")

        val imageUri = Uri.parse(imageUrl)
        val dateAddedDate = Date(dateAdded)
        val dateCreatedDate = Date(dateCreated)

        // Unlike the browser worker, the stream is opened inside this try, so resolver failures
        // also become failure results.
        return try {
            savePhotoFromUri(imageUri, albumId, dateAddedDate, dateCreatedDate, originalPath,
                    originalDisplayName, originalBucketName)
            Result.success()
        } catch (e: InterruptedIOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Result.failure(Data.Builder()
                    .putString("KEY_ERROR_MSG", e.message)
                    .putString("KEY_IMAGE_URI", imageUrl)
                    .build())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // ENOSPC in the message means the device is full and is reported as a boolean flag.
            if (e is IOException && e.message?.contains("ENOSPC") == true) {
                Result.failure(Data.Builder().putBoolean("KEY_ERROR_NO_SPACE", true).build())
            } else if (e is EvneMexApp.FileEncryptionKeyIsNull) {
                Result.failure(Data.Builder().putBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", true).build())
            } else {
                Result.failure(Data.Builder()
                        .putString("KEY_ERROR_MSG", e.message)
                        .putString("KEY_IMAGE_URI", imageUrl)
                        .build())
            }
        }
    }

    private fun savePhotoFromUri(imageUri: Uri, albumId: Int, dateAdded: Date, dateCreated: Date,
                                 originalPath: String?, originalDisplayName: String?,
                                 originalBucketName: String?) {
        val imageFileName = UUID.randomUUID().toString()
        val mimeString = EvneMexApp.requireInstance().contentResolver.getType(imageUri)
        // If getType or the extension lookup yields null, %s writes the text null, giving a name
        // like <uuid>.null.
        val imageType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeString)
        val saveFileName = String.format("%s.%s", imageFileName, imageType)

        // A null stream from the resolver throws NullPointerException here, which doWork reports
        // as a generic failure with its message.
        val inputStream = EvneMexApp.requireInstance().contentResolver.openInputStream(imageUri)!!
        val imageExporter = ImageExporter(saveFileName)
        // Listed failures delete any partly written encrypted file before rethrowing, and use has
        // already closed the source stream by then.
        try {
            inputStream.use { imageExporter.encrypt(it, this) }
        } catch (e: KeyChainException) {
            if (imageExporter.exists()) {
                imageExporter.delete()
            }
            throw e
        } catch (e: CryptoInitializationException) {
            if (imageExporter.exists()) {
                imageExporter.delete()
            }
            throw e
        } catch (e: IOException) {
            if (imageExporter.exists()) {
                imageExporter.delete()
            }
            throw e
        }

        // Unlike the browser worker, the row stores the resolver's MIME type and the caller's
        // dateCreated, and the original path and names come from input and may be null.
        val photo = PhotoItem(0, dateAdded, albumId, saveFileName, mimeString,
                dateCreated, originalPath, null, originalDisplayName, originalBucketName)

        // The row id feeds the tag, the upload input and the unique work name.
        val mediaId = AppDatabase.getDatabase(EvneMexApp.requireInstance()).photoDao.insertPhoto(photo)

        val preferences = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Wi-Fi-only sync is assumed when the preference is unset, which selects an unmetered
        // network below.
        val useWifiOnly = preferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
        val privateCloudEnabled = preferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)

        if (privateCloudEnabled && !EvneMexApp.requireInstance().isUnlocked) {
            val uploadWorkRequest = OneTimeWorkRequestBuilder<UploadPhotoContentFileWorker>()
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_PHOTO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(mediaId.toString())
                    .setConstraints(Constraints.Builder()
                            .setRequiredNetworkType(
                                    if (useWifiOnly) NetworkType.UNMETERED
                                    else NetworkType.CONNECTED
                            )
                            .build())
                    .setInputData(Data.Builder()
                            .putLong("KEY_PHOTO_ID", mediaId)
                            .build())
                    .build()

            // KEEP ignores this request while a job named for the same row is pending; for
            // example, row 7 gives KEY_UNIQUE_UPLOAD_PHOTO_WORK_7.
            WorkManager.getInstance(applicationContext)
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", mediaId.toString()),
                            ExistingWorkPolicy.KEEP,
                            uploadWorkRequest)
        }
    }
}
