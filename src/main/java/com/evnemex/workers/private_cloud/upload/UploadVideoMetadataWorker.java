/*
 * Rewrites the custom storage metadata of a video already in Firebase Storage from its local
 * database row. It then registers the change with the handleUSN callable and reconciles the
 * returned sequence number with the one in shared preferences. The steps run in a fixed blocking
 * order: metadata update, callable, local counter, then the row is marked synced. Any exception
 * marks the video UPLOAD_FAILURE and ends the work as failed, with no retry.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

import model.CloudStatus;
import model.MediaItem;

public class UploadVideoMetadataWorker extends Worker {
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();
    private AppDatabase database;

    public UploadVideoMetadataWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        database = AppDatabase.Companion.getDatabase(getApplicationContext());
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // A missing KEY_VIDEO_ID input gives -1.
        long videoId = getInputData().getLong("KEY_VIDEO_ID", -1L);

        try {
            // Held as MediaItem, which covers every field read below; if no row is found, the
            // getters throw into the catch block.
            MediaItem video = database.getVideoDao().findById(videoId);
            String albumUuid = database.getAlbumDao().getUuidById(video.getAlbumId());

            // A null real creation date makes getTime throw and ends as UPLOAD_FAILURE. No
            // KEY_VIDEO_LENGTH is set here, and because updateMetadata changes only the keys
            // given, the length written at upload stays.
            StorageMetadata metadata = new StorageMetadata.Builder()
                .setCustomMetadata("KEY_DATE_ADDED", String.valueOf(video.getCreationDate().getTime()))
                .setCustomMetadata("KEY_DATE_CREATED", String.valueOf(video.getRealCreationDate().getTime()))
                .setCustomMetadata("KEY_ALBUM_UUID", albumUuid)
                .setCustomMetadata("KEY_ORIGINAL_PATH", video.getOriginalPath())
                .setCustomMetadata("KEY_FILE_NAME", video.getFileName())
                .setCustomMetadata("KEY_MIME_TYPE", video.getMimeType())
                .build();

            String storageLocation = String.format("users/%s/videos/%s", auth.getUid(), video.getFileName());

            StorageMetadata newMetadata = Tasks.await(
                storage.getReference(storageLocation).updateMetadata(metadata)
            );

            Map<String, Object> params = new HashMap<>();
            // The server is given the storage path returned with the updated metadata.
            params.put("doc_url", newMetadata.getPath());

            // The callable's result is parsed from text; a non-numeric value throws into the catch
            // block.
            long newUsn = Long.valueOf(
                Tasks.await(
                    functions.getHttpsCallable("handleUSN").call(params)
                ).getData().toString()
            );

            // Update the local USN
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // The shared application-context lock makes the read, compare and write of
            // KEY_CURRENT_USN one step across the upload workers.
            synchronized (getApplicationContext()) {
                long currentUsn = sharedPreferences.getLong("KEY_CURRENT_USN", 0);

                // Only the next number is stored: with 41 stored, 42 is saved, while 44 leaves 41
                // and schedules an incremental sync from 41.
                if (currentUsn + 1 == newUsn) {
                    sharedPreferences.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    EvneMexApp.Companion.requireInstance().scheduleIncrementalSync(currentUsn);
                }
            }

            // Runs after the counter is handled, so the row gets the server-issued number
            // whichever branch was taken.
            database.getVideoDao().markSynced(videoId, newUsn);
        } catch (Exception e) {
            // Any failure, including a missing row, a null date or an unparsable USN, ends here.
            database.getVideoDao().setCloudStatus(videoId, CloudStatus.UPLOAD_FAILURE);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}
