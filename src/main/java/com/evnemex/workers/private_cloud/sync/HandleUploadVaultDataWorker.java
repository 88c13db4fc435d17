/*
 * Reads KEY_SHOULD_UPLOAD_VAULT_DATA from AppPreferences, defaulting to false, and when it is set
 * enqueues UploadVaultEncryptedKeysWorker under a fixed unique name with a connected-network
 * constraint. The flag is only read here and is left as it is. Returns success in both cases.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class HandleUploadVaultDataWorker extends Worker {
    public HandleUploadVaultDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        boolean shouldUploadVaultData = getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", false);

        if (shouldUploadVaultData) {
            OneTimeWorkRequest uploadVaultDataWorker = new OneTimeWorkRequest.Builder(UploadVaultEncryptedKeysWorker.class)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .build();

            // REPLACE cancels any pending or running work under this name and starts the new
            // request, so the latest request wins. The media and album workers use KEEP instead.
            WorkManager.getInstance(getApplicationContext())
                    .beginUniqueWork("KEY_UPLOAD_VAULT_DATA_WORKER", ExistingWorkPolicy.REPLACE, uploadVaultDataWorker)
                    .enqueue();
        }

        return ListenableWorker.Result.success();
    }
}
