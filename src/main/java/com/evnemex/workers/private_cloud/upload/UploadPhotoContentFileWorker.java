package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.secure.ImageExporter;
import app.secure.ImageSource;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import model.CloudStatus;
import model.MediaItem;

public class UploadPhotoContentFileWorker extends Worker {
    private FirebaseStorage storage;
    /**
     * Set in doWork and read from onStopped and scheduleRetry. It stays null if the work stops or
     * fails before the upload starts.
     */
    private UploadTask uploadTask;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    /**
     * Makes sure the session URI is stored only once for each worker instance, even though
     * progress events arrive many times.
     */
    private boolean uriRecorded = false;
    private AppDatabase database;


    public UploadPhotoContentFileWorker(Context context, WorkerParameters params) {
        super(context, params);
        storage = FirebaseStorage.getInstance();
        auth = FirebaseAuth.getInstance();
        functions = FirebaseFunctions.getInstance();
        database = AppDatabase.Companion.getDatabase(getApplicationContext());
    }

    /**
     * Re-queues this photo after the work was stopped. It returns without doing anything when
     * private cloud is disabled or when the app reports itself unlocked. If the photo row is gone,
     * it queues a storage delete, but only when an upload task exists and was not cancelled.
     * Otherwise it resets the status and enqueues the same unique upload work that
     * HandleUploadMediaWorker uses.
     */
    private void scheduleRetry(long photoId, String storageUrl) {
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        boolean shouldSyncOverWifiOnly = preferences
                .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

        boolean isPrivateCloudEnabled = preferences
                .getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false);

        if (!isPrivateCloudEnabled || EvneMexApp.Companion.requireInstance().isUnlocked()) {
            return;
        }

        if (database.getPhotoDao().findById(photoId) == null) {
            // delete photo file from storage
            if (uploadTask != null && !uploadTask.isCanceled()) {
                // This delete request has no network constraint, unlike the upload request below.
                OneTimeWorkRequest deletePhotoWorker = new OneTimeWorkRequest.Builder(CloudDeletePhotoFileWorker.class)
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_DELETE_PHOTO_WORKER_TAG")
                        .setInputData(new Data.Builder()
                                .putString("KEY_STORAGE_URL", storageUrl)
                                .build())
                        .build();

                WorkManager.getInstance(getApplicationContext())
                        .beginWith(deletePhotoWorker)
                        .enqueue();
            }

            return;
        }

        // The status is reset before enqueuing, so the row is back in the waiting state even if
        // the enqueue throws.
        database.getPhotoDao().setCloudStatus(photoId, CloudStatus.WAITING_FOR_CONTENT_UPLOAD);

        OneTimeWorkRequest uploadPhotoWorker = new OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker.class)
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .addTag("KEY_UPLOAD_MEDIA_WORK")
                .addTag("KEY_UPLOAD_PHOTO_WORK")
                .addTag("KEY_MEDIA_SYNC_WORK")
                .addTag(String.valueOf(photoId))
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(shouldSyncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                        .build())
                .setInputData(new Data.Builder()
                        .putLong("KEY_PHOTO_ID", photoId)
                        .build())
                .build();


        // Uses the same unique name and KEEP policy as the other enqueue paths for this photo id.
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork(
                        String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(photoId)),
                        ExistingWorkPolicy.KEEP,
                        uploadPhotoWorker);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // A missing input gives -1, which returns failure when no row has that id.
        long photoId = getInputData().getLong("KEY_PHOTO_ID", -1);
        MediaItem photo = database.getPhotoDao().findById(photoId);

        if (photo == null) {
            return ListenableWorker.Result.failure();
        }

        // UPLOADING is set before the auth check, so the no-user branch below replaces it with
        // UPLOAD_FAILURE.
        database.getPhotoDao()
                .setCloudStatus(photoId, CloudStatus.UPLOADING);

        if (auth.getCurrentUser() == null) {
            database.getPhotoDao().setCloudStatus(photoId, CloudStatus.UPLOAD_FAILURE);
            return ListenableWorker.Result.failure();
        }
        // Built outside the try so the catch can pass the same path to scheduleRetry.
        String storageUrl = String.format("users/%s/photos/%s", auth.getCurrentUser().getUid(), photo.getFileName());

        try {
            StorageReference photoFileRef = storage.getReference(storageUrl);

            String albumUuid = database
                    .getAlbumDao()
                    .getUuidById(photo.getAlbumId());


            ImageSource photoSource = new ImageExporter(photo.getFileName());

            // 31457280 is 30 × 1024 × 1024 bytes. Larger files get FILE_SIZE_TOO_LARGE and fail
            // without an upload; a file of exactly that size is uploaded.
            if (photoSource.getFileSize() > 31457280L) {
                // update cloud status
                database.getPhotoDao()
                        .setCloudStatus(photoId, CloudStatus.FILE_SIZE_TOO_LARGE);

                return ListenableWorker.Result.failure();
            }

            // Falls back to the date the photo was added, so KEY_DATE_CREATED always has a value.
            // This only changes the in-memory object.
            if (photo.getRealCreationDate() == null) {
                photo.setRealCreationDate(photo.getCreationDate());
            }

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setCustomMetadata("KEY_DATE_ADDED", String.valueOf(photo.getCreationDate().getTime()))
                    .setCustomMetadata("KEY_DATE_CREATED", String.valueOf(photo.getRealCreationDate().getTime()))
                    .setCustomMetadata("KEY_ALBUM_UUID", albumUuid)
                    .setCustomMetadata("KEY_ORIGINAL_PATH", photo.getOriginalPath())
                    .setCustomMetadata("KEY_FILE_NAME", photo.getFileName())
                    .setCustomMetadata("KEY_MIME_TYPE", photo.getMimeType())
                    .build();

            // A null existing-session URI makes putFile start a new upload session rather than
            // resume an earlier one.
            this.uploadTask = photoFileRef
                    .putFile(Uri.fromFile(new File(photoSource.getFilePath())), metadata, null);

            // save cloud uri
            ExecutorService executor = Executors.newSingleThreadExecutor();

            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(final UploadTask.TaskSnapshot taskSnapshot) {
                    Uri uri = taskSnapshot.getUploadSessionUri();

                    // Only the first snapshot that carries a session URI causes a write.
                    if (uri != null && !uriRecorded) {
                        uriRecorded = true;
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                database.getPhotoDao()
                                        .setCloudSessionUri(photoId, uri.toString());
                            }
                        });
                    }

                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Example: 1572864 of 3145728 bytes gives 50. If the total is 0, the
                            // division gives NaN, which the int cast turns into 0.
                            int percentage = (int) (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                            database.getPhotoDao()
                                    .setProgress(photoId, percentage);
                        }
                    });
                }
            });


            uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                    // shutdown lets writes already queued finish but refuses new ones, so progress
                    // events after completion are not written.
                    executor.shutdown();
                }
            });

            // Blocks until the upload ends. A cancel from onStopped makes this throw, which sends
            // control to the catch.
            UploadTask.TaskSnapshot uploadResult = Tasks.await(uploadTask);

            // The album id is read again after the upload, because the photo may have moved to
            // another album while it was uploading. In that case the album uuid metadata is
            // updated to the new album.
            int albumIdInLocalDB = database.getPhotoDao().getAlbumId(photoId);
            if (albumIdInLocalDB != photo.getAlbumId()) {
                String newAlbumUuid = database
                        .getAlbumDao()
                        .getUuidById(albumIdInLocalDB);

                Tasks.await(photoFileRef.updateMetadata(
                        new StorageMetadata.Builder()
                                .setCustomMetadata("KEY_ALBUM_UUID", newAlbumUuid)
                                .build()));
            }


            Map<String, Object> data = new HashMap<>();
            // Uses the object path reported by the finished upload.
            data.put("doc_url", uploadResult.getMetadata().getPath());

            // The result is parsed as a long. Non-numeric text throws and leads to UPLOAD_FAILURE
            // unless the work was stopped.
            long newUSN = Long.valueOf(
                    Tasks.await(functions.getHttpsCallable("handleUSN")
                            .call(data))
                            .getData()
                            .toString());

            SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

            // Same USN scheme as the delete workers. Example: stored 20, returned 21, so 21 is
            // saved. If 23 is returned, a sync is scheduled from 20.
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


            // markUploaded runs only after the USN step has succeeded.
            database.getPhotoDao()
                    .markUploaded(photoId, storageUrl, newUSN, uploadResult.getMetadata().getMd5Hash());

            // A stop that arrives after markUploaded leaves the uploaded row as it is: the worker
            // ends with success below.

        } catch (Exception e) {
            // isStopped is true when WorkManager stopped this work and onStopped cancelled the
            // upload. Any other exception is treated as a real failure.
            if (isStopped()) {
                // retry
                scheduleRetry(photoId, storageUrl);
            } else {
                database.getPhotoDao()
                        .setCloudStatus(photoId, CloudStatus.UPLOAD_FAILURE);
            }

            FirebaseCrashlytics.getInstance().recordException(e);
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();

    }

    @Override
    public void onStopped() {
        // Cancels only an upload that is still running. A finished upload, or one that never
        // started, is left alone.
        if (uploadTask !=  null && uploadTask.isInProgress()) {
            uploadTask.cancel();
        }
    }
}
