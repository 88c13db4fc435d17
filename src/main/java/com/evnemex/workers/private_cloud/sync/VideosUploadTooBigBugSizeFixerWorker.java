package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker;

import java.util.List;

import m5.d_2;
import m5.f_2;
import m5.n_2;
import m5.p;
import m5.y_2;

/**
 * One-off pass that resets oversized video uploads, re-enqueues every pending video, and then
 * records that it has run.
 */
public class VideosUploadTooBigBugSizeFixerWorker extends Worker {
    private AppDatabase database = AppDatabase.Companion.getDatabase(getApplicationContext());

    public VideosUploadTooBigBugSizeFixerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // This must run before the pending query so the reset videos are included in videoIds.
        database.getBreakInAlertDao().resetTooBigVideoUploads();

        List<Long> videoIds = database.getBreakInAlertDao().getVideoIdsPendingUpload();

        boolean shouldSyncOverWifiOnly = getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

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

            // Uses the same unique-name format as HandleUploadMediaWorker, so video 5 gives
            // KEY_UNIQUE_UPLOAD_VIDEO_WORK_5. Keep the two in step.
            y_2.k(getApplicationContext())
                    .j(
                            String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                            f_2.KEEP,
                            uploadVideoWorker);
        }

        // Set after scheduling, even when no video was pending. It stays unset only if an earlier
        // step throws.
        getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("KEY_ARE_BIG_VIDEOS_BUG_FIXED", true)
                .apply();

        return ListenableWorker.Result.success();
    }
}
