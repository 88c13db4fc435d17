package app.vault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;

import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.CloudDeletePhotoFileWorker;
import com.evnemex.workers.private_cloud.upload.CloudDeleteVideoFileWorker;

import files.FileDecryptor;
import files.ImageExporter;
import files.VideoImageSource;

import m5.n_2;
import m5.p;
import m5.y_2;

import media.CloudStatus;
import media.MediaItem;
import media.PhotoItem;
import media.VideoItem;

public class CloudUploadCleaner
{
    public static void cancelUploadWork(final Context context, final MediaItem mediaItem) {
        if (mediaItem instanceof PhotoItem) {
            new ImageExporter(mediaItem.getFileName()).removeFiles();
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            if (!sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) || EvneMexApp.Companion.requireInstance().isUnlocked()) {
                AppDatabase.Companion.getInstance(EvneMexApp.Companion.requireInstance()).getVideoDao().deleteById(mediaItem.getId());
                return;
            }
            if (mediaItem.getStorageUrl() == null) {
                AppDatabase.Companion.getInstance(EvneMexApp.Companion.requireInstance()).getVideoDao().deleteById(mediaItem.getId());
                y_2.k(context).f(String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(mediaItem.getId())));
                return;
            }
            AppDatabase.Companion.getInstance(context).getVideoDao().updateCloudStatus(mediaItem.getId(), CloudStatus.WAITING_FOR_DELETE);
            final p deleteRequest = new p.a_2(CloudDeletePhotoFileWorker.class).a("KEY_GENERAL_PURPOSE_CLOUD_WORK").a("KEY_DELETE_PHOTO_WORKER_TAG").k(new Data.Builder().g("KEY_PHOTO_ID", mediaItem.getId()).h("KEY_STORAGE_URL", mediaItem.getStorageUrl()).build()).b();
            y_2.k(context).d(deleteRequest).a();
        }
        else if (mediaItem instanceof VideoItem) {
            new FileDecryptor(mediaItem.getFileName()).deleteFiles();
            new VideoImageSource(mediaItem.getFileName()).clearFiles();
            final SharedPreferences sharedPreferences2 = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            if (!sharedPreferences2.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) || EvneMexApp.Companion.requireInstance().isUnlocked()) {
                AppDatabase.Companion.getInstance(EvneMexApp.Companion.requireInstance()).getBreakInAlertDao().removeById(mediaItem.getId());
                return;
            }
            if (mediaItem.getStorageUrl() == null) {
                AppDatabase.Companion.getInstance(EvneMexApp.Companion.requireInstance()).getBreakInAlertDao().removeById(mediaItem.getId());
                y_2.k(context).f(String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(mediaItem.getId())));
                return;
            }
            AppDatabase.Companion.getInstance(context).getBreakInAlertDao().setCloudStatus(mediaItem.getId(), CloudStatus.WAITING_FOR_DELETE);
            final p deleteRequest = (p) new p.a_2(CloudDeleteVideoFileWorker.class).a("KEY_GENERAL_PURPOSE_CLOUD_WORK").a("KEY_DELETE_VIDEO_WORKER_TAG").i(new m5.d_2.a_2().b(n_2.CONNECTED).a()).k(new Data.Builder().g("KEY_VIDEO_ID", mediaItem.getId()).h("KEY_STORAGE_URL", mediaItem.getStorageUrl()).build()).b();
            y_2.k(context).d(deleteRequest).a();
        }
    }
}
