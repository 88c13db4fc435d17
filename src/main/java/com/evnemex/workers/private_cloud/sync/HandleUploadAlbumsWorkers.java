package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker;

import java.util.ArrayList;
import java.util.List;

import m5.d_2;
import m5.f_2;
import m5.n_2;
import m5.p;
import m5.y_2;

/**
 * Queues one upload request for each album pending upload, all under one unique work name.
 */
public class HandleUploadAlbumsWorkers extends Worker {
    public HandleUploadAlbumsWorkers(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        List<p> uploadAlbumWorks = new ArrayList<>();

        AppDatabase database = AppDatabase.Companion.getDatabase(getApplicationContext());

        for (int albumId: database.getAlbumDao().getAlbumIdsPendingUpload()) {
            // The album id is an int here but stored with putLong, so the reader must use
            // getLong("KEY_ALBUM_ID").
            p uploadAlbumRequest = new p.a_2(UploadAlbumDataWorker.class)
                    .a("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .i(new d_2.a_2()
                            .b(n_2.CONNECTED)
                            .a())
                    .k(new Data.Builder()
                            .putLong("KEY_ALBUM_ID", albumId)
                            .build())
                    .b();
            uploadAlbumWorks.add(uploadAlbumRequest);
        }

        // With no album pending, nothing is enqueued and the worker still returns success.
        if (!uploadAlbumWorks.isEmpty()) {
            y_2.k(getApplicationContext())
                    .a("KEY_SYNC_UNIQUE_UPLOAD_ALBUMS_WORKERS", f_2.KEEP, uploadAlbumWorks)
                    .a();

        }


        return ListenableWorker.Result.success();
    }
}
