/*
 * Clears the too-large cloud information the video DAO holds, then re-queues every video the DAO
 * now reports as waiting for upload. It uses the same tags, unique names and network rule as
 * HandleUploadMediaWorker, so under KEEP its requests merge with that worker's requests for the
 * same id. Last, it sets KEY_ARE_BIG_VIDEOS_BUG_FIXED in AppPreferences. No exception is caught
 * here, so a failure before that write leaves the flag unset.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker;

import java.util.List;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class VideosUploadTooBigBugSizeFixerWorker extends Worker {
    /**
     * Field initializers run after the super constructor, so the application context is already
     * available here.
     */
    private AppDatabase database = AppDatabase.Companion.getDatabase(getApplicationContext());

    public VideosUploadTooBigBugSizeFixerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // The id query runs after this clear, so any rows the clear makes eligible are already in
        // the list.
        database.getVideoDao().clearTooLargeCloudInfo();

        List<Long> videoIds = database.getVideoDao().getIdsToUpload();

        // Defaults to true when unset, giving NetworkType.UNMETERED until the user turns the
        // preference off.
        boolean shouldSyncOverWifiOnly = getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

        for (long videoId: videoIds) {
            OneTimeWorkRequest uploadVideoWorker = new OneTimeWorkRequest.Builder(UploadVideoContentWorker.class)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_VIDEO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(String.valueOf(videoId))
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(shouldSyncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                            .build())
                    .setInputData(new Data.Builder()
                            .putLong("KEY_VIDEO_ID", videoId)
                            .build())
                    .build();

            // Example: video 7 uses "KEY_UNIQUE_UPLOAD_VIDEO_WORK_7". If that name is already
            // pending or running from HandleUploadMediaWorker, nothing new is added.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                            ExistingWorkPolicy.KEEP,
                            uploadVideoWorker);
        }

        // Written only after every video has been enqueued.
        getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("KEY_ARE_BIG_VIDEOS_BUG_FIXED", true)
                .apply();

        return ListenableWorker.Result.success();
    }
}
