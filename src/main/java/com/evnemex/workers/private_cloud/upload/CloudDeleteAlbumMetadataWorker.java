/*
 * For the album id given as input, looks up the album's uuid and asks the handleUSN callable to
 * record a deletion of users/<uid>/albums/<uuid>. It then either advances the locally stored USN
 * or schedules an incremental sync. The local row is marked synced with the returned USN and then
 * deleted. Firestore is used here only to build the document path; this class writes no document.
 * Any exception is recorded and returns failure, which leaves the local row in place.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

public class CloudDeleteAlbumMetadataWorker extends Worker {
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;

    public CloudDeleteAlbumMetadataWorker(Context context, WorkerParameters params) {
        super(context, params);
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        functions = FirebaseFunctions.getInstance();
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {

            // A missing input gives -1.
            long albumId = getInputData().getLong("KEY_ALBUM_ID", -1);

            // The uuid is read from the local row, so this must happen before deleteAlbum at the
            // end.
            String uuid = AppDatabase.Companion.getDatabase(getApplicationContext())
                    .getAlbumDao()
                    .getUuidById(albumId);

            // auth.getUid() is read at run time, so the path belongs to whoever is signed in when
            // the work executes.
            DocumentReference deletedDocRef = firestore.collection(String.format("users/%s/albums", auth.getUid()))
                    .document(uuid);

            Map<String, Object> data = new HashMap<>();
            data.put("is_delete", true);
            // doc_url is the document path without the database prefix, for example
            // users/abc/albums/u1.
            data.put("doc_url", deletedDocRef.getPath());

            // The callable's result is turned into text and parsed. A non-numeric result throws
            // NumberFormatException and the work fails before any local change.
            long newUSN = Long.valueOf(
                    Tasks.await(functions.getHttpsCallable("handleUSN")
                            .call(data))
                            .getData()
                            .toString());

            SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

            // Locking on the application context serializes this read-compare-write with the other
            // workers that lock the same object. Example: stored 10, server returns 11, so 11 is
            // stored. If the server returns 13, other changes came in between, so an incremental
            // sync is scheduled from 10 and the stored value stays 10.
            synchronized (getApplicationContext()) {
                long USN = preferences.getLong("KEY_CURRENT_USN", 0);
                if (USN + 1 == newUSN) {
                    // commit writes synchronously, so the new USN is saved before the lock is
                    // released.
                    preferences.edit()
                            .putLong("KEY_CURRENT_USN", newUSN)
                            .commit();
                } else {
                    // run incremental sync
                    EvneMexApp.Companion.requireInstance().scheduleIncrementalSync(USN);
                }
            }

            // The row is marked with the new USN first and then removed in a separate call.
            AppDatabase.Companion.getDatabase(getApplicationContext())
                    .getAlbumDao()
                    .markAlbumSynced(albumId, newUSN);

            AppDatabase.Companion.getDatabase(getApplicationContext()).getAlbumDao().deleteAlbum(albumId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}
