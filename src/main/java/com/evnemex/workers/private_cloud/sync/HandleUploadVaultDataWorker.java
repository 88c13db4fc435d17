package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker;

import m5.d_2;
import m5.f_2;
import m5.n_2;
import m5.p;
import m5.y_2;

/**
 * Enqueues the encrypted-keys upload only when KEY_SHOULD_UPLOAD_VAULT_DATA is set. The flag
 * defaults to false and is not cleared here.
 */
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
            p uploadVaultDataWorker = new p.a_2(UploadVaultEncryptedKeysWorker.class)
                    .a("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .i(new d_2.a_2()
                            .b(n_2.CONNECTED)
                            .a())
                    .b();

            // Uses a fixed unique name with REPLACE, unlike the per-id names with KEEP used for
            // media uploads.
            y_2.k(getApplicationContext())
                    .b("KEY_UPLOAD_VAULT_DATA_WORKER", f_2.REPLACE, uploadVaultDataWorker)
                    .a();
        }

        return ListenableWorker.Result.success();
    }
}
