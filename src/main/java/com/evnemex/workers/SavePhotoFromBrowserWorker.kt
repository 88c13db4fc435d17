/*
 * Background job that saves one image into the encrypted store. doWork opens the source,
 * preferring a URL read through Firebase's monitored connection over a local file path.
 * savePhotoFromStream encrypts it through ImageExporter under a random UUID name, inserts a
 * PhotoItem row and, when the private cloud is enabled while the app is not unlocked, enqueues a
 * unique upload job keyed by the new row id. Failures go to Crashlytics and become failure Data
 * flagging no space, a null encryption key, or a message with the URL.
 */
package com.evnemex.workers

import android.content.Context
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
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import app.vault.AppConstants
import app.secure.ImageExporter
import model.PhotoItem
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import java.util.Date
import java.util.UUID

class SavePhotoFromBrowserWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // If both inputs are present, the URL wins and the file path is ignored.
        val imageUrl = inputData.getString("KEY_IMAGE_URI")
        val imageDataFilePath = inputData.getString("KEY_IMAGE_DATA_FILE_URL")
        val albumId = inputData.getInt("KEY_ALBUM_ID", -1)

        // The stream is opened before the try below, so an exception from opening the URL or file
        // escapes doWork instead of being mapped to one of its failure results.
        val inputStream: InputStream = if (imageUrl != null) {
            FirebasePerfUrlConnection.openStream(URL(imageUrl))
        } else {
            if (imageDataFilePath == null) {
                FirebaseCrashlytics.getInstance().recordException(Exception("imageUrl and imageDataFilePath are nulls"))
                return Result.failure(Data.Builder()
                        .putString("KEY_ERROR_MSG", "imageUrl and imageDataFilePath are nulls")
                        .build())
            }
            FileInputStream(File(imageDataFilePath))
        }

        return try {
            // use closes the stream whether saving returns or throws.
            inputStream.use { savePhotoFromStream(it, albumId) }
            Result.success()
        } catch (e: InterruptedIOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Result.failure(Data.Builder()
                    .putString("KEY_ERROR_MSG", e.message)
                    .putString("KEY_IMAGE_URI", imageUrl)
                    .build())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // ENOSPC in the message marks a full device and is reported as a boolean flag instead
            // of a message.
            if (e is IOException && e.message?.contains("ENOSPC") == true) {
                Result.failure(Data.Builder().putBoolean("KEY_ERROR_NO_SPACE", true).build())
            } else if (e is EvneMexApp.FileEncryptionKeyIsNull) {
                Result.failure(Data.Builder().putBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", true).build())
            } else {
                // When the source was a file path, imageUrl is null and the URL entry holds no
                // value.
                Result.failure(Data.Builder()
                        .putString("KEY_ERROR_MSG", e.message)
                        .putString("KEY_IMAGE_URI", imageUrl)
                        .build())
            }
        }
    }

    private fun savePhotoFromStream(inputStream: InputStream, albumId: Int) {
        val imageFileName = UUID.randomUUID().toString()
        // The extension is always jpg and the stored MIME type always image/jpeg, whatever bytes
        // the stream holds, so the file is named like <uuid>.jpg.
        val imageType = "jpg"
        val saveFileName = String.format("%s.%s", imageFileName, imageType)
        val imageExporter = ImageExporter(saveFileName)
        // Each listed failure deletes a partly written encrypted file before rethrowing; other
        // exception types skip this cleanup.
        try {
            imageExporter.encrypt(inputStream, this)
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

        val dateAdded = Date()
        // The original path and display name are built from the exporter's file name in the public
        // directory, not from the source of the bytes.
        val originalPath = File(AppConstants.externalPublicDir, imageExporter.getFileName()).absolutePath
        val originalDisplayName = imageExporter.getFileName()
        val originalBucketName = AppConstants.publicDirName

        // dateAdded fills both date slots of the row.
        val photo = PhotoItem(0, dateAdded, albumId, saveFileName, "image/jpeg",
                dateAdded, originalPath, null, originalDisplayName, originalBucketName)

        // The returned row id becomes a tag, the upload input and part of the unique work name.
        val mediaId = AppDatabase.getDatabase(EvneMexApp.requireInstance()).photoDao.insertPhoto(photo)

        val preferences = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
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
                            .setRequiredNetworkType(if (useWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                            .build())
                    .setInputData(Data.Builder()
                            .putLong("KEY_PHOTO_ID", mediaId)
                            .build())
                    .build()

            // KEEP drops this request while work with the same name is still pending. For example,
            // row 42 yields KEY_UNIQUE_UPLOAD_PHOTO_WORK_42, so one photo has at most one pending
            // upload.
            WorkManager.getInstance(applicationContext)
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", mediaId.toString()),
                            ExistingWorkPolicy.KEEP,
                            uploadWorkRequest
                    )
        }
    }
}
