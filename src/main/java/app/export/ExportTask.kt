package app.export

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.vault.AppConstants
import app.vault.CloudUploadCleaner
import app.vault.StorageUtils
import androidx.documentfile.provider.DocumentFile
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.async_tasks.NoFilePermissionsException
import com.evnemex.async_tasks.NoSdCardMountedException
import app.secure.FileDecryptor
import app.secure.ImageExporter
import app.secure.ImageSource
import model.MediaItem
import model.PhotoItem
import model.VideoItem
import app.callback.ExportCallback
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class ExportTask(private val mMediaItemsToExport: Array<MediaItem>, container: View?,
                 exportingTxt: View, decryptFilesTxt: View,
                 progressText: TextView?, totalProgressItemTxt: TextView,
                 private val keepOriginalFolders: Boolean,
                 private val callback: ExportCallback?)
    : AsyncTask<Void?, Int?, Void?>() {
    /**
     * Holds only the latest failure, so later items overwrite earlier errors and onPostExecute
     * reports just one.
     */
    private var error: Exception? = null
    private val analytics = FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
    private val container: WeakReference<View?> = WeakReference(container)
    private val exportingText: WeakReference<View?>
    private val decryptingText: WeakReference<View?>
    private val progressText: WeakReference<TextView?>
    private val totalProgressText: WeakReference<TextView?>
    private fun exportLegacy() {
        // Slot i matches item i. Slots for items that were skipped or failed stay null.
        val filesToScan = arrayOfNulls<String>(mMediaItemsToExport.size)
        val possibleSdCardPaths = StorageUtils.getExternalStorageRoots()
        if (!keepOriginalFolders) {
            AppConstants.externalPublicDir.mkdirs()
        }
        for (i in mMediaItemsToExport.indices) {
            // Progress is 1-based: the first of 5 items publishes (1, 5).
            publishProgress(i + 1, mMediaItemsToExport.size)
            val mediaItem = mMediaItemsToExport[i]
            val imageSource: ImageSource? = when (mediaItem) {
                is PhotoItem -> {
                    ImageExporter(mediaItem.fileName!!)
                }

                is VideoItem -> {
                    FileDecryptor(mediaItem.fileName!!)
                }

                else -> {
                    null
                }
            }
            // With keepOriginalFolders the decrypted file goes back to its original path.
            // Otherwise it goes to the public directory with a prefixed name.
            val exportedPath = if (keepOriginalFolders) File(mediaItem.originalPath!!) else File(
                AppConstants.externalPublicDir, "photoguard_public_" + mediaItem.fileName)
            var documentFile: DocumentFile? = DocumentFile.fromFile(exportedPath)
            // An unwritable original path needs a DocumentFile from a matching external storage
            // root. Failing that, the item is skipped.
            if (keepOriginalFolders && !StorageUtils.isWritable(exportedPath)) {
                // Check for SD card
                if (possibleSdCardPaths.isEmpty()) {
                    // SD card is likely ejected
                    error = NoSdCardMountedException()
                    // Only this item is skipped, and the loop goes on to the next.
                    continue
                }

                // Iterate available external storage roots to check if one of the parent directories
                //  of the currently exported path matches a root
                // If a match is found, but the path is not writeable then it does not have
                //  write permissions
                // A file that lies under none of the roots is skipped
                documentFile = null
                // Only roots that prefix the file path are tried. The first root without
                // permission ends the search.
                for (storageRootPath in possibleSdCardPaths) {
                    if (mediaItem.originalPath!!.startsWith(storageRootPath)) {
                        // The currently exported file is probably on the root of the SD card
                        documentFile = StorageUtils.getDocumentFile(exportedPath, false, true)
                        if (documentFile == null) {
                            error = NoFilePermissionsException()
                            // Escape from enclosing for loop
                            break
                        }
                    }
                }
                // Reached when no root matched or permission was missing.
                if (documentFile == null) {
                    continue
                }
            }
            // Only these three exception types are caught. Each one is recorded and the next item
            // is tried, while any other exception leaves doInBackground.
            try {
                imageSource!!.decryptTo(documentFile!!, this)
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                error = e
                continue
            } catch (e: KeyChainException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                error = e
                continue
            } catch (e: CryptoInitializationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                error = e
                continue
            }
            // Only exported items get a scan path and are deleted from the vault.
            filesToScan[i] = exportedPath.absolutePath
            CloudUploadCleaner.deleteFromVault(EvneMexApp.requireInstance(), mediaItem)
            // Cancellation is checked after the current item finishes, so an item is never left
            // half done.
            if (isCancelled) {
                break
            }
        }
        MediaScannerConnection.scanFile(EvneMexApp.requireInstance(),
            filesToScan, null, null)
    }

    override fun doInBackground(vararg voids: Void?): Void? {
        // Android 10+ writes through MediaStore. Older versions write files directly and then ask
        // the media scanner to index them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exportScoped()
        } else {
            exportLegacy()
        }
        return null
    }

    // Post task result on the main thread
    public override fun onPostExecute(aVoid: Void?) {
        // The toast is chosen by the type of the last recorded error.
        if (error != null) {
            if (error is NoSdCardMountedException) {
                Toast.makeText(EvneMexApp.requireInstance(), "SD card is ejected, please mount your SD card",
                    Toast.LENGTH_LONG).show()
            } else if (error is NoFilePermissionsException) {
                Toast.makeText(EvneMexApp.requireInstance(),
                    "Export failed, No SD card write permissions", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(EvneMexApp.requireInstance(),
                    "Failed exporting a file to gallery, please try again later.",
                    Toast.LENGTH_SHORT).show()
            }
        } else {
            if (keepOriginalFolders) {
                Toast.makeText(EvneMexApp.requireInstance(),
                    "Files exported to their original folders in your gallery", Toast.LENGTH_LONG).show()

            } else {
                Toast.makeText(EvneMexApp.requireInstance(),
                    String.format("Files exported to \"%s\" folder in your gallery", AppConstants.publicDirName),
                    Toast.LENGTH_LONG).show()
            }

            // Analytics event logging
            val bundle = Bundle()
            // The value is the size of the requested batch, not a count of files written.
            bundle.putInt(FirebaseAnalytics.Param.VALUE, mMediaItemsToExport.size)
            analytics.logEvent("export_items", bundle)
        }

        // Hide the exporting view
        if (container.get() != null) {
            container.get()!!.visibility = View.GONE
            exportingText.get()!!.visibility = View.GONE
            decryptingText.get()!!.visibility = View.GONE
        }
        if (callback != null) {
            // The callback is told whether the last error was a missing write permission.
            callback.onExportFinished(error is NoFilePermissionsException)
        }
    }

    override fun onCancelled(aVoid: Void?) {
        // Hide the exporting view
        if (container.get() != null) {
            container.get()!!.visibility = View.GONE
            exportingText.get()!!.visibility = View.GONE
            decryptingText.get()!!.visibility = View.GONE
        }
        callback?.onExportFinished(error is NoFilePermissionsException)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (progressText.get() != null) {
            // values[0] is the 1-based current index and values[1] is the total.
            progressText.get()!!.text = values[0].toString()
            totalProgressText.get()!!.text = values[1].toString()
        }
    }

    /**
     * Inserts a pending MediaStore row, writes the decrypted content into it, then clears
     * IS_PENDING. Throws for an unsupported item type, an unmatched volume or a failed insert.
     */
    @Throws(Exception::class)
    fun saveToMediaStore(context: Context, mediaItem: MediaItem) {
        val uri: Uri
        if (keepOriginalFolders) {
            // When requested to keep the original folder, we have to find the storage where
            //  the file originally was (external/internal sd)
            // Find the right volume where the file resides in
            val volumes = MediaStore.getExternalVolumeNames(EvneMexApp.requireInstance())
            var dirPath: String? = ""
            var collection: Uri? = null
            for (volume in volumes) {
                // The volume name is not a real directory path
                // it is either the 'external_primary' or the '/storage/XXXX' folder
                // So the path is transformed to something like: /storage/emulated/0
                val storageRootPath = if (volume == "external_primary") {
                    Environment.getExternalStorageDirectory().absolutePath
                } else {
                    "/storage/$volume"
                }
                // The prefix match ignores case. The +1 in substring drops the separator after the
                // root, so /storage/emulated/0/DCIM/some.jpg with root /storage/emulated/0 gives
                // DCIM/some.jpg.
                if (mediaItem.originalPath!!.lowercase()
                        .startsWith(storageRootPath.lowercase())
                ) {
                    // Strip the path for example:
                    // from: /storage/emulated/0/DCIM/some.jpg
                    // to: DCIM/some.jpg
                    val secondaryStorageRelativePath = mediaItem.originalPath!!.substring(
                        storageRootPath.length + 1)

                    // Remove filename, from DCIM/some.jpg we'll get only the parent DCIM folder
                    dirPath = File(secondaryStorageRelativePath).parent
                    // The content URI is built for the matched volume, so the row lands on the
                    // same storage as the original.
                    collection = if (mediaItem is PhotoItem) {
                        MediaStore.Images.Media.getContentUri(volume)
                    } else if (mediaItem is VideoItem) {
                        MediaStore.Video.Media.getContentUri(volume)
                    } else {
                        throw Exception("Unsupported media item (shouldn't occur)")
                    }
                    break
                }
            }
            if (collection == null) {
                throw Exception("Failed to find storage of the original file path: "
                        + mediaItem.originalPath + " volumes:" + volumes)
            }
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                File(mediaItem.originalPath!!).name)
            // Videos keep only DCIM or Movies paths and images keep only DCIM or Pictures paths.
            // Any other path, or a null parent, falls back to the app's DCIM folder.
            if (dirPath != null) {
                if (mediaItem is VideoItem) {
                    if (!dirPath.startsWith(Environment.DIRECTORY_DCIM)
                        && !dirPath.startsWith(Environment.DIRECTORY_MOVIES)) {
                        dirPath = null
                    }
                } else if (mediaItem is PhotoItem) {
                    if (!dirPath.startsWith(Environment.DIRECTORY_DCIM)
                        && !dirPath.startsWith(Environment.DIRECTORY_PICTURES)) {
                        dirPath = null
                    }
                }
            }

            // Make sure the original directory is one of the supported directories
            if (dirPath == null) {
                // If not, we'll deliver it to the DCIM directory as a fallback
                dirPath = Environment.DIRECTORY_DCIM + File.separator + String.format("%s Public",
                    AppConstants.getAppName())
            }

            // Set the relative path to where the file originally was
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, dirPath)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaItem.mimeType)
            // The pending flag hides the row from other apps while it is written. An exception
            // while writing the content deletes the row.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
            uri = context.contentResolver.insert(collection, contentValues)
                ?: throw IllegalArgumentException("Failed to insert values to media store")
        } else {
            val contentValues = ContentValues()

            // Set the title to the same as our internal title but prefixed by 'photoguard_public_'
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                "photoguard_public_" + mediaItem.fileName)

            // Set the relative path to our public export folder
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + File.separator + String.format("%s Public",
                    AppConstants.getAppName()))
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaItem.mimeType)
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
            // Without keepOriginalFolders the row always goes to the primary external volume.
            val collection: Uri = if (mediaItem is PhotoItem) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if (mediaItem is VideoItem) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                throw Exception("Unsupported media item (shouldn't occur)")
            }
            uri = context.contentResolver.insert(collection, contentValues)
                ?: throw IllegalArgumentException("Failed to insert values to media store")
        }

        // Export the file to the uri pointer
        val imageSource: ImageSource? = when (mediaItem) {
            is PhotoItem -> {
                ImageExporter(mediaItem.fileName!!)
            }

            is VideoItem -> {
                FileDecryptor(mediaItem.fileName!!)
            }

            else -> {
                null
            }
        }
        // Wraps the new content URI so the exporter can write to it like a file.
        try {
            val documentFile = DocumentFile.fromSingleUri(context, uri)!!
            imageSource!!.decryptTo(documentFile, this)
        } catch (e: Exception) {
            context.contentResolver.delete(uri, null, null)
            throw e
        }

        // Unlock it
        val contentValues = ContentValues()
        // Clearing the pending flag makes the finished file visible in the gallery.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        context.contentResolver.update(uri, contentValues, null, null)
    }

    fun exportScoped() {
        // Any exception for one item is recorded and the loop moves on. An item is deleted from
        // the vault only after a successful save.
        for (i in mMediaItemsToExport.indices) {
            val mediaItem = mMediaItemsToExport[i]
            publishProgress(i + 1, mMediaItemsToExport.size)
            try {
                saveToMediaStore(EvneMexApp.requireInstance(), mediaItem)
                CloudUploadCleaner.deleteFromVault(EvneMexApp.requireInstance(), mediaItem)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                error = e
                continue
            }
            if (isCancelled) {
                break
            }
        }
    }

    /**
     * Runs on the main thread before doInBackground. Views that were already collected are
     * skipped.
     */
    override fun onPreExecute() {
        // Show the exporting view
        if (container.get() != null) {
            container.get()!!.visibility = View.VISIBLE
            exportingText.get()!!.visibility = View.VISIBLE
            decryptingText.get()!!.visibility = View.VISIBLE
        }
    }

    init {
        this.exportingText = WeakReference(exportingTxt)
        this.decryptingText = WeakReference(decryptFilesTxt)
        this.progressText = WeakReference(progressText)
        this.totalProgressText = WeakReference(totalProgressItemTxt)
    }
}
