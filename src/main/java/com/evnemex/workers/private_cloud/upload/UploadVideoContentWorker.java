/*
 * Uploads one encrypted video file and its thumbnail to Firebase Storage, registers the upload
 * with the handleUSN callable and marks the row uploaded. doWork looks up the row and checks
 * sign-in and size. It then starts a putFile whose progress listener writes the session URI and
 * percentage to the database through a single-thread executor, and blocks on each remote step in
 * turn. onStopped cancels a running upload, which makes the awaited task throw. The catch block
 * then hands over to rescheduleUpload when the work was stopped, or records UPLOAD_FAILURE
 * otherwise.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import app.secure.FileDecryptor;
import app.secure.ImageSource;
import app.secure.VideoImageSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import model.CloudStatus;
import model.VideoItem;

public class UploadVideoContentWorker extends Worker {
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();
    private AppDatabase database;
    /**
     * Held in a field so onStopped can cancel the transfer and rescheduleUpload can tell whether
     * one was started and whether it was cancelled.
     */
    private UploadTask uploadTask;
    /**
     * Flipped by the progress listener the first time a session URI is seen, so the URI write is
     * queued once per upload.
     */
    private boolean uriSaved = false;

    public UploadVideoContentWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        database = AppDatabase.Companion.getDatabase(getApplicationContext());
    }

    /**
     * Called only from the catch block after the work was stopped. It acts only when private cloud
     * is enabled and the app reports it is not unlocked; otherwise it changes nothing and enqueues
     * nothing.
     */
    private void rescheduleUpload(long videoId, String storageLocation) {
        // Re-schedule the upload task
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
        );
        // Wi-Fi only is the default when the preference was never written, and maps to
        // NetworkType.UNMETERED below.
        boolean shouldSyncOverWifiOnly = sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);
        boolean isPrivateCloudEnabled = sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false);
        if (isPrivateCloudEnabled && !EvneMexApp.Companion.requireInstance().isUnlocked()) {
            // A null row means the video was removed from the database while this work ran.
            if (database.getVideoDao().findById(videoId) == null) {
                // the video is no longer found, so the uploaded file is deleted instead of re-uploading
                if (uploadTask != null && !uploadTask.isCanceled()) {
                    OneTimeWorkRequest deleteRemoteMediaRequest = new OneTimeWorkRequest.Builder(CloudDeleteVideoFileWorker.class)
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DELETE_VIDEO_WORKER_TAG")
                            .setConstraints(
                                    new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build()
                            )
                            .setInputData(
                                    new Data.Builder()
                                            .putString("KEY_STORAGE_URL", storageLocation)
                                            .build()
                            )
                            .build();
                    WorkManager.getInstance(getApplicationContext())
                            .beginWith(deleteRemoteMediaRequest)
                            .enqueue();
                }
                return;
            }

            // The row is put back to waiting before the new request is queued.
            database.getVideoDao().setCloudStatus(videoId, CloudStatus.WAITING_FOR_CONTENT_UPLOAD);

            // Tagging with the video id as well as the general tags lets WorkManager queries and
            // cancellations by tag reach this one video's upload.
            OneTimeWorkRequest reUploadContentRequest = new OneTimeWorkRequest.Builder(UploadVideoContentWorker.class)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_VIDEO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(String.valueOf(videoId))
                    .setConstraints(
                            new Constraints.Builder()
                                    .setRequiredNetworkType(shouldSyncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                                    .build()
                    )
                    .setInputData(
                            new Data.Builder()
                                    .putLong("KEY_VIDEO_ID", videoId)
                                    .build()
                    )
                    .build();
            // The name is unique per video, for example KEY_UNIQUE_UPLOAD_VIDEO_WORK_17; with
            // KEEP, an unfinished request already under that name stays and this new one is
            // dropped.
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(
                    String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                    ExistingWorkPolicy.KEEP,
                    reUploadContentRequest
            );
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // A missing KEY_VIDEO_ID input gives -1.
        long videoId = getInputData().getLong("KEY_VIDEO_ID", -1L);
        VideoItem videoResource = database.getVideoDao().findById(videoId);

        // Without a row there is nothing to upload, and failure is returned before any status is
        // written.
        if (videoResource == null)
            return ListenableWorker.Result.failure();

        // Set before the sign-in check, which overwrites it with UPLOAD_FAILURE when no user is
        // signed in.
        database.getVideoDao().setCloudStatus(videoId, CloudStatus.UPLOADING);

        ImageSource videoFile = new FileDecryptor(videoResource.getFileName());
        if (auth.getCurrentUser() == null) {
            database.getVideoDao().setCloudStatus(videoId, CloudStatus.UPLOAD_FAILURE);
            return ListenableWorker.Result.failure();
        }
        String storageLocation = String.format("users/%s/videos/%s", auth.getCurrentUser().getUid(), videoResource.getFileName());

        try {
            StorageReference videoRef = storage.getReference(storageLocation);
            String albumUuid = database.getAlbumDao().getUuidById(videoResource.getAlbumId());

            // The limit is 2621440000 bytes, that is 2500 × 1024 × 1024; a larger file is marked
            // FILE_SIZE_TOO_LARGE and the work fails without retry.
            if (videoFile.getFileSize() > 2621440000L) {
                database.getVideoDao().setCloudStatus(videoId, CloudStatus.FILE_SIZE_TOO_LARGE);
                return ListenableWorker.Result.failure();
            }

            // Falls back to the date added when no creation date is set
            if (videoResource.getRealCreationDate() == null) {
                videoResource.setRealCreationDate(videoResource.getCreationDate());
            }

            // The null third argument starts a new upload session rather than resuming one from a
            // saved session URI.
            uploadTask = videoRef.putFile(
                    Uri.fromFile(new File(videoFile.getFilePath())),
                    new StorageMetadata.Builder()
                            .setCustomMetadata("KEY_DATE_ADDED", String.valueOf(videoResource.getCreationDate().getTime()))
                            .setCustomMetadata("KEY_DATE_CREATED", String.valueOf(videoResource.getRealCreationDate().getTime()))
                            .setCustomMetadata("KEY_ALBUM_UUID", albumUuid)
                            .setCustomMetadata("KEY_ORIGINAL_PATH", videoResource.getOriginalPath())
                            .setCustomMetadata("KEY_FILE_NAME", videoResource.getFileName())
                            .setCustomMetadata("KEY_MIME_TYPE", videoResource.getMimeType())
                            .setCustomMetadata("KEY_VIDEO_LENGTH", String.valueOf(videoResource.getDuration()))
                            .build(),
                    null
            );

            // Saving the upload URI and the upload progress to the database as the uploadTask updates
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            // The listener can fire many times per upload. Each call queues one progress write,
            // and the first call that carries a session URI queues the URI write ahead of it. The
            // single thread keeps these writes off the listener's thread and in submission order.
            uploadTask.addOnProgressListener(progress -> {
                Uri sessionUri = progress.getUploadSessionUri();

                // The URI is only saved once
                if (sessionUri != null && !uriSaved) {
                    uriSaved = true;
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            database.getVideoDao().setCloudSessionUri(videoId, sessionUri.toString());
                        }
                    });
                }

                // Updating upload progress
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Multiplying by 100.0 makes the division floating point before
                        // truncation: 3,000,000 of 12,000,000 bytes gives 25, and 11,999,999 of
                        // 12,000,000 gives 99.
                        int progressPercent = (int) (progress.getBytesTransferred() * 100.0 / progress.getTotalByteCount());
                        database.getVideoDao().setProgress(videoId, progressPercent);
                    }
                });
            });
            // Writes already queued still run; the thread ends once they are done.
            uploadTask.addOnCompleteListener(task -> executor.shutdown());

            // Waits for upload to complete
            UploadTask.TaskSnapshot videoSnapshot = Tasks.await(uploadTask);


            // Ensures the video is in the right album in the cloud
            // if the video was moved to a different album while it was uploading
            int currentAlbumId = database.getVideoDao().getAlbumId(videoId);
            // The album id captured at the start is compared with the one in the database now.
            // Only when they differ is KEY_ALBUM_UUID rewritten, and updateMetadata leaves the
            // other keys as uploaded.
            if (currentAlbumId != videoResource.getAlbumId()) {
                String currentAlbumUuid = database.getAlbumDao().getUuidById(currentAlbumId);
                Tasks.await(
                        videoRef.updateMetadata(
                                new StorageMetadata.Builder().setCustomMetadata("KEY_ALBUM_UUID", currentAlbumUuid).build()
                        )
                );
            }


            // uploading video thumbnail
            ImageSource thumbnailFile = new VideoImageSource(videoResource.getFileName());
            // The thumbnail goes under vid_thumbnails with the same file name and the same
            // metadata as the video. It must upload before any USN is requested, since the await
            // throws on failure.
            String thumbnailStorageLocation = String.format("users/%s/vid_thumbnails/%s", auth.getCurrentUser().getUid(), videoResource.getFileName());
            Tasks.await(
                    storage.getReference(thumbnailStorageLocation).putFile(
                            Uri.fromFile(new File(thumbnailFile.getFilePath())),
                            new StorageMetadata.Builder()
                                    .setCustomMetadata("KEY_DATE_ADDED", String.valueOf(videoResource.getCreationDate().getTime()))
                                    .setCustomMetadata("KEY_DATE_CREATED", String.valueOf(videoResource.getRealCreationDate().getTime()))
                                    .setCustomMetadata("KEY_ALBUM_UUID", albumUuid)
                                    .setCustomMetadata("KEY_ORIGINAL_PATH", videoResource.getOriginalPath())
                                    .setCustomMetadata("KEY_FILE_NAME", videoResource.getFileName())
                                    .setCustomMetadata("KEY_MIME_TYPE", videoResource.getMimeType())
                                    .setCustomMetadata("KEY_VIDEO_LENGTH", String.valueOf(videoResource.getDuration()))
                                    .build(),
                            null
                    )
            );

            // sending USN to server and saving the local USN
            Map<String, Object> params = new HashMap<>();
            // The server is given the video object's path from the upload snapshot; the thumbnail
            // is not registered on its own.
            params.put("doc_url", videoSnapshot.getMetadata().getPath());

            // A non-numeric callable result throws NumberFormatException and ends in the catch
            // block.
            long newUsn = Long.valueOf(
                    Tasks.await(
                            functions.getHttpsCallable("handleUSN").call(params)
                    ).getData().toString()
            );

            // Update the local USN
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // The same application-context lock as the other upload workers serializes this read,
            // compare and write of KEY_CURRENT_USN.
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

            // Video was uploaded successfully
            database.getVideoDao().markUploaded(
                    videoId,
                    storageLocation,
                    newUsn,
                    videoSnapshot.getMetadata().getMd5Hash()
            );

            // Ensuring work job is still active at this point
            if (isStopped())
                throw new CancellationException("Cancelled after video upload task finished");

        } catch (Exception e) {
            // A stop reaches here either as the awaited task failing after onStopped cancelled it,
            // or as the CancellationException thrown after markUploaded. Both cases go to
            // rescheduleUpload, and any other error is marked UPLOAD_FAILURE.
            if (isStopped()) {
                rescheduleUpload(videoId, storageLocation);
            } else {
                database.getVideoDao().setCloudStatus(videoId, CloudStatus.UPLOAD_FAILURE);
            }
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            // Failure is returned on both paths; a later attempt comes only from a new request
            // that rescheduleUpload may enqueue.
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        // Only a transfer that is still running and not already cancelled is cancelled; the
        // Tasks.await blocked in doWork then throws into its catch block.
        if (uploadTask != null && uploadTask.isInProgress() && !uploadTask.isCanceled()) {
            uploadTask.cancel();
        }
    }
}
