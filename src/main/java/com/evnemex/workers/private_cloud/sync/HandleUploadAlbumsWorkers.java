/*
 * Reads the ids of local albums that the album DAO reports as needing upload and builds one
 * UploadAlbumDataWorker request per id, each needing a connected network. All requests go into one
 * unique work chain that runs in list order. Because of KEEP, a call made while a chain under that
 * name is still pending or running adds nothing. The worker returns success even when no albums
 * were found.
 */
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

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class HandleUploadAlbumsWorkers extends Worker {
    public HandleUploadAlbumsWorkers(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        List<OneTimeWorkRequest> uploadAlbumWorks = new ArrayList<>();

        AppDatabase database = AppDatabase.Companion.getDatabase(getApplicationContext());

        // Each int id is widened to long for KEY_ALBUM_ID, so the upload worker has to read it
        // with getLong.
        for (int albumId: database.getAlbumDao().getIdsToUpload()) {
            OneTimeWorkRequest uploadAlbumRequest = new OneTimeWorkRequest.Builder(UploadAlbumDataWorker.class)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setInputData(new Data.Builder()
                            .putLong("KEY_ALBUM_ID", albumId)
                            .build())
                    .build();
            uploadAlbumWorks.add(uploadAlbumRequest);
        }

        // No chain is started when the list is empty.
        if (!uploadAlbumWorks.isEmpty()) {
            // The requests in one chain run one after another, so each album upload waits for the
            // one before it.
            WorkManager.getInstance(getApplicationContext())
                    .beginUniqueWork("KEY_SYNC_UNIQUE_UPLOAD_ALBUMS_WORKERS", ExistingWorkPolicy.KEEP, uploadAlbumWorks)
                    .enqueue();

        }


        return ListenableWorker.Result.success();
    }
}
