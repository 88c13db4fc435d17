/*
 * Deletes a video file from Firebase Storage at KEY_STORAGE_URL and reports the deletion through
 * the handleUSN callable. It then moves the local USN forward, or schedules an incremental sync,
 * and removes the local video row for KEY_VIDEO_ID. The local row is removed on both the success
 * and the failure path, and any exception is recorded and returns failure.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

public class CloudDeleteVideoFileWorker extends Worker {
    private FirebaseStorage storage;
    private FirebaseFunctions functions;

    public CloudDeleteVideoFileWorker(Context context, WorkerParameters params) {
        super(context, params);
        storage = FirebaseStorage.getInstance();
        functions = FirebaseFunctions.getInstance();
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Kept outside the try so the failure path can still delete the row. A missing id falls
        // back to -1.
        long videoId = getInputData().getLong("KEY_VIDEO_ID", -1);

        try {
            String storageUrl = getInputData().getString("KEY_STORAGE_URL");
            StorageReference deletedFileRef = storage.getReference(storageUrl);
            // Waits for the storage delete. A failed delete skips the USN call and goes straight
            // to the catch.
            Tasks.await(deletedFileRef.delete());

            Map<String, Object> data = new HashMap<>();
            data.put("is_delete", true);
            // doc_url here is the storage object's path.
            data.put("doc_url", deletedFileRef.getPath());

            // The returned value is converted to text and parsed as a long. Anything non-numeric
            // throws and counts as failure.
            long newUSN = Long.valueOf(
                    Tasks.await(functions.getHttpsCallable("handleUSN")
                            .call(data))
                            .getData()
                            .toString());

            SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

            // Shares the application-context lock with the other cloud workers. A returned USN
            // exactly one above the stored value is saved; any other value schedules a sync from
            // the stored value.
            synchronized (getApplicationContext()) {
                long USN = preferences.getLong("KEY_CURRENT_USN", 0);
                if (USN + 1 == newUSN) {
                    preferences.edit()
                            .putLong("KEY_CURRENT_USN", newUSN)
                            .commit();
                } else {
                    // run incremental sync
                    EvneMexApp.Companion.requireInstance().scheduleIncrementalSync(USN);
                }
            }

            // The local delete comes after the USN update, so a USN failure reaches it only
            // through the catch.
            AppDatabase.Companion.getDatabase(getApplicationContext())
                    .getVideoDao()
                    .deleteVideo(videoId);

        } catch (Exception e) {
            // Runs on every failure, so the row is gone locally even when the cloud delete or USN
            // update did not happen.
            AppDatabase.Companion.getDatabase(getApplicationContext())
                    .getVideoDao()
                    .deleteVideo(videoId);

            FirebaseCrashlytics.getInstance().recordException(e);
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}
