/*
 * Rewrites the custom storage metadata of a photo already in Firebase Storage from its local
 * database row. It then registers the change with the handleUSN callable function and reconciles
 * the returned sequence number with the one kept in shared preferences. Each remote step is
 * blocked on with Tasks.await in a fixed order: metadata update, callable, local counter, then the
 * row is marked synced. Any exception at any step marks the photo UPLOAD_FAILURE and ends the work
 * as failed, with no retry.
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

public class UploadPhotoMetadataWorker extends Worker {
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();
    private AppDatabase database;

    public UploadPhotoMetadataWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        database = AppDatabase.Companion.getDatabase(getApplicationContext());
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // A missing KEY_PHOTO_ID input gives -1.
        long photoId = getInputData().getLong("KEY_PHOTO_ID", -1L);

        try {
            // If no row is found for the id, photo is null and the getters below throw into the
            // catch block.
            MediaItem photo = database.getPhotoDao().findById(photoId);
            String albumUuid = database.getAlbumDao().getUuidById(photo.getAlbumId());

            StorageMetadata metadata = new StorageMetadata.Builder()
                .setCustomMetadata("KEY_DATE_ADDED", String.valueOf(photo.getCreationDate().getTime()))
                .setCustomMetadata("KEY_DATE_CREATED", String.valueOf(photo.getRealCreationDate().getTime()))
                .setCustomMetadata("KEY_ALBUM_UUID", albumUuid)
                .setCustomMetadata("KEY_ORIGINAL_PATH", photo.getOriginalPath())
                .setCustomMetadata("KEY_FILE_NAME", photo.getFileName())
                .setCustomMetadata("KEY_MIME_TYPE", photo.getMimeType())
                .build();

            String storageLocation = String.format("users/%s/photos/%s", auth.getUid(), photo.getFileName());
            // Recorded as a Crashlytics custom key so an exception reported from the catch block
            // carries the path it concerned.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("storageLocation", storageLocation);

            StorageMetadata newMetadata = Tasks.await(
                    storage.getReference(storageLocation).updateMetadata(metadata)
            );

            Map<String, Object> params = new HashMap<>();
            // The server is given the storage path returned with the updated metadata, which
            // identifies the changed object.
            params.put("doc_url", newMetadata.getPath());

            // The callable's result is read as text and parsed; a non-numeric result throws
            // NumberFormatException and lands in the catch block.
            long newUsn = Long.valueOf(
                Tasks.await(
                    functions.getHttpsCallable("handleUSN").call(params)
                ).getData().toString()
            );

            // Update the local USN
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // Locking on the shared application context makes the read, compare and write of
            // KEY_CURRENT_USN one step across the upload workers that take the same lock.
            synchronized (getApplicationContext()) {
                long currentUsn = sharedPreferences.getLong("KEY_CURRENT_USN", 0);

                // Only the next number in sequence is stored: with 41 stored, a returned 42 is
                // saved, while a returned 44 leaves 41 in place and schedules an incremental sync
                // from 41 instead.
                if (currentUsn + 1 == newUsn) {
                    sharedPreferences.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    EvneMexApp.Companion.requireInstance().scheduleIncrementalSync(currentUsn);
                }
            }

            // Runs after the counter is handled, so the row gets the server-issued number
            // whichever branch was taken.
            database.getPhotoDao().markSynced(photoId, newUsn);
        } catch (Exception e) {
            // Any failure, including a missing row or an unparsable USN, ends here.
            database.getPhotoDao().setCloudStatus(photoId, CloudStatus.UPLOAD_FAILURE);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}
