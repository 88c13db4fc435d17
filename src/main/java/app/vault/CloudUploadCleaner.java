/*
 * Removes a photo or video from the vault. The item's local files are always deleted first. What
 * happens to its database row depends on the "KEY_PRIVATE_CLOUD_ENABLED" preference, the app's
 * isUnlocked() state and whether the item has a cloud download URL: the row is deleted at once, or
 * deleted with its pending upload cancelled, or kept and marked WAITING_FOR_DELETE while a
 * WorkManager worker is enqueued with the item id and URL. Items that are neither PhotoItem nor
 * VideoItem are ignored.
 */
package app.vault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;

import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.CloudDeletePhotoFileWorker;
import com.evnemex.workers.private_cloud.upload.CloudDeleteVideoFileWorker;

import app.secure.FileDecryptor;
import app.secure.ImageExporter;
import app.secure.VideoImageSource;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import model.CloudStatus;
import model.MediaItem;
import model.PhotoItem;
import model.VideoItem;

public class CloudUploadCleaner
{
    public static void deleteFromVault(final Context context, final MediaItem mediaItem) {
        if (mediaItem instanceof PhotoItem) {
            new ImageExporter(mediaItem.getFileName()).delete();
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // The row is deleted straight away, with no cloud handling, when the cloud preference
            // is off (it defaults to false) or when the app reports itself unlocked.
            if (!sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) || EvneMexApp.Companion.requireInstance().isUnlocked()) {
                AppDatabase.Companion.getDatabase(EvneMexApp.Companion.requireInstance()).getPhotoDao().deletePhoto(mediaItem.getId());
                return;
            }
            // With no download URL there is no remote copy to delete, so the row goes and any
            // unfinished upload is stopped.
            if (mediaItem.getCloudDownloadUrl() == null) {
                AppDatabase.Companion.getDatabase(EvneMexApp.Companion.requireInstance()).getPhotoDao().deletePhoto(mediaItem.getId());
                // The unique work name is built from the id, so an id of 42 cancels
                // "KEY_UNIQUE_UPLOAD_PHOTO_WORK_42"; the upload must have been enqueued under the
                // same name for this to match.
                WorkManager.getInstance(context).cancelUniqueWork(String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(mediaItem.getId())));
                return;
            }
            // The row is kept and marked WAITING_FOR_DELETE rather than removed, and the worker
            // receives the id and storage URL as input data; the shared general-purpose tag lets
            // all cloud work be found together.
            AppDatabase.Companion.getDatabase(context).getPhotoDao().setCloudStatus(mediaItem.getId(), CloudStatus.WAITING_FOR_DELETE);
            final OneTimeWorkRequest deleteRequest = new OneTimeWorkRequest.Builder(CloudDeletePhotoFileWorker.class).addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK").addTag("KEY_DELETE_PHOTO_WORKER_TAG").setInputData(new Data.Builder().putLong("KEY_PHOTO_ID", mediaItem.getId()).putString("KEY_STORAGE_URL", mediaItem.getCloudDownloadUrl()).build()).build();
            WorkManager.getInstance(context).beginWith(deleteRequest).enqueue();
        }
        else if (mediaItem instanceof VideoItem) {
            // A video has two local files under the same file name, and both are removed.
            new FileDecryptor(mediaItem.getFileName()).delete();
            new VideoImageSource(mediaItem.getFileName()).delete();
            final SharedPreferences sharedPreferences2 = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            if (!sharedPreferences2.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) || EvneMexApp.Companion.requireInstance().isUnlocked()) {
                AppDatabase.Companion.getDatabase(EvneMexApp.Companion.requireInstance()).getVideoDao().deleteVideo(mediaItem.getId());
                return;
            }
            if (mediaItem.getCloudDownloadUrl() == null) {
                AppDatabase.Companion.getDatabase(EvneMexApp.Companion.requireInstance()).getVideoDao().deleteVideo(mediaItem.getId());
                WorkManager.getInstance(context).cancelUniqueWork(String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(mediaItem.getId())));
                return;
            }
            AppDatabase.Companion.getDatabase(context).getVideoDao().setCloudStatus(mediaItem.getId(), CloudStatus.WAITING_FOR_DELETE);
            // Unlike the photo request, this one only runs when a network connection is available.
            final OneTimeWorkRequest deleteRequest = new OneTimeWorkRequest.Builder(CloudDeleteVideoFileWorker.class).addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK").addTag("KEY_DELETE_VIDEO_WORKER_TAG").setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setInputData(new Data.Builder().putLong("KEY_VIDEO_ID", mediaItem.getId()).putString("KEY_STORAGE_URL", mediaItem.getCloudDownloadUrl()).build()).build();
            WorkManager.getInstance(context).beginWith(deleteRequest).enqueue();
        }
    }
}
