/*
 * Queues one upload job for each photo and each video that the DAOs report as waiting for upload,
 * photos first. Every job is enqueued as its own unique work, named from the media kind and id,
 * with KEEP, so an id that already has pending or running upload work is not queued twice. Each
 * job carries a general cloud tag, a media tag, a kind-specific tag, a sync tag and the bare id,
 * so callers can cancel or observe jobs by group or by item. The network constraint comes from the
 * Wi-Fi-only preference. The worker returns success unless a query or enqueue throws.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker;
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker;

import java.util.List;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class HandleUploadMediaWorker extends Worker {
    /**
     * Set once in the constructor and used by both the photo and the video queries.
     */
    AppDatabase database;
    public HandleUploadMediaWorker(
            Context context,
            WorkerParameters workerParams
    ) {
        super(context, workerParams);
        database = AppDatabase.Companion.getDatabase(getApplicationContext());
    }

    @Override
    public ListenableWorker.Result doWork() {
        List<Long> photoIds = database.getPhotoDao().getIdsToUpload();

        // Read once for both loops. When the preference is unset it defaults to true, so requests
        // get NetworkType.UNMETERED until the user turns the preference off.
        boolean shouldSyncOverWifiOnly = getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

        for (long photId: photoIds) {
            OneTimeWorkRequest uploadPhotoWorker = new OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker.class)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_PHOTO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(String.valueOf(photId))
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(shouldSyncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                            .build())
                    .setInputData(new Data.Builder()
                            .putLong("KEY_PHOTO_ID", photId)
                            .build())
                    .build();


            // Example: photo 42 is enqueued as "KEY_UNIQUE_UPLOAD_PHOTO_WORK_42". A second run
            // while that work is still pending or running leaves the first request in place.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(photId)),
                            ExistingWorkPolicy.KEEP,
                            uploadPhotoWorker);

        }

        // Videos are queried only after every photo request has been enqueued.
        List<Long> videoIds = database.getVideoDao().getIdsToUpload();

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

            // The video prefix differs from the photo prefix, so photo 42 and video 42 get
            // separate unique work.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                            ExistingWorkPolicy.KEEP,
                            uploadVideoWorker);
        }

        return ListenableWorker.Result.success();
    }
}
