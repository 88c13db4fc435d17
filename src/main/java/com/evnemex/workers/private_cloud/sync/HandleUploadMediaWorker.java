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

import m5.d_2;
import m5.f_2;
import m5.n_2;
import m5.p;
import m5.y_2;

/**
 * Enqueues one upload for each pending photo and each pending video, each under its own unique
 * name.
 */
public class HandleUploadMediaWorker extends Worker {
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
        List<Long> photoIds = database.getVideoDao().getPhotoIdsPendingUpload();

        // Read once for both loops. When the preference is unset it defaults to true, so requests
        // get n_2.UNMETERED until the user turns the preference off.
        boolean shouldSyncOverWifiOnly = getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

        for (long photId: photoIds) {
            p uploadPhotoWorker = new p.a_2(UploadPhotoContentFileWorker.class)
                    .a("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .a("KEY_UPLOAD_MEDIA_WORK")
                    .a("KEY_UPLOAD_PHOTO_WORK")
                    .a("KEY_MEDIA_SYNC_WORK")
                    .a(String.valueOf(photId))
                    .i(new d_2.a_2()
                            .b(shouldSyncOverWifiOnly ? n_2.UNMETERED : n_2.CONNECTED)
                            .a())
                    .k(new Data.Builder()
                            .putLong("KEY_PHOTO_ID", photId)
                            .build())
                    .b();


            // The unique name is per id, so photo 17 gives KEY_UNIQUE_UPLOAD_PHOTO_WORK_17.
            // UploadPhotoContentFileWorker.scheduleRetry builds the same name, so the two formats
            // must match.
            y_2.k(getApplicationContext())
                    .j(
                            String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(photId)),
                            f_2.KEEP,
                            uploadPhotoWorker);

        }

        List<Long> videoIds = database.getBreakInAlertDao().getVideoIdsPendingUpload();

        for (long videoId: videoIds) {
            p uploadVideoWorker = new p.a_2(UploadVideoContentWorker.class)
                    .a("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .a("KEY_UPLOAD_MEDIA_WORK")
                    .a("KEY_UPLOAD_VIDEO_WORK")
                    .a("KEY_MEDIA_SYNC_WORK")
                    .a(String.valueOf(videoId))
                    .i(new d_2.a_2()
                            .b(shouldSyncOverWifiOnly ? n_2.UNMETERED : n_2.CONNECTED)
                            .a())
                    .k(new Data.Builder()
                            .putLong("KEY_VIDEO_ID", videoId)
                            .build())
                    .b();

            // Videos use the same per-id scheme, and VideosUploadTooBigBugSizeFixerWorker builds
            // this exact name too.
            y_2.k(getApplicationContext())
                    .j(
                            String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                            f_2.KEEP,
                            uploadVideoWorker);
        }

        return ListenableWorker.Result.success();
    }
}
