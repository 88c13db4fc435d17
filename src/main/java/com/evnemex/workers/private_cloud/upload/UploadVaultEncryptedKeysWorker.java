/*
 * Uploads the vault values held in shared preferences (salt, lock type and two stored key strings)
 * to a fixed Firestore document and to a backup document with a random suffix. It then registers
 * the fixed document with the handleUSN callable and reconciles the local sequence number, also
 * saving that number as KEY_VAULT_DATA_USN. On success KEY_SHOULD_UPLOAD_VAULT_DATA is cleared. On
 * any exception the work asks WorkManager to retry and leaves that flag as it was.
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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.functions.FirebaseFunctions;
import com.evnemex.EvneMexApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadVaultEncryptedKeysWorker extends Worker {
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();

    public UploadVaultEncryptedKeysWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
        );

        // marking this migration as executed
        sharedPreferences.edit().putBoolean("DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS", true).apply();

        // The migration flag is already set at this point, so UploadVaultOverridenKeys returns at
        // once from now on, even when this upload ends in retry.
        try {
            DocumentReference docRef = firebaseFirestore.document(
                    String.format("users/%s/management_files/vault_data", auth.getUid())
            );
            // The first five characters of a random UUID are appended to the document name, for
            // example vault_dataa1b2c, so each run writes a new backup beside the fixed vault_data
            // document.
            DocumentReference backupDocRef = firebaseFirestore.document(
                    String.format("users/%s/management_files/vault_data" + UUID.randomUUID().toString().substring(0, 5), auth.getUid())
            );

            Map<String, Object> docData = new HashMap<>();
            docData.put("pbkdf2_salt", sharedPreferences.getString("pbkdf2_salt", ""));
            // A missing lock_type is sent as the string -1; missing string values are sent as
            // empty strings.
            docData.put("lock_type", String.valueOf(sharedPreferences.getInt("lock_type", -1)));
            docData.put("hashed_files_encryption_key", sharedPreferences.getString("hashed_files_encryption_key", ""));
            docData.put("symmetric_encrypted_files_encryption_key", sharedPreferences.getString("symmetric_encrypted_files_encryption_key", ""));
            // Upload time in milliseconds since the epoch, taken from the device clock.
            docData.put("timestamp", (new Date()).getTime());

            // uploading data to the server
            Tasks.await(docRef.set(docData));
            // The backup is written only after the main set has succeeded, since each await throws
            // on failure.
            Tasks.await(backupDocRef.set(docData));

            Map<String, Object> params = new HashMap<>();
            // The callable receives the main document's path, not the backup's.
            params.put("doc_url", docRef.getPath());

            long newUsn = Long.valueOf(
                    Tasks.await(
                            functions.getHttpsCallable("handleUSN").call(params)
                    ).getData().toString()
            );

            // Update the local USN
            synchronized (getApplicationContext()) {
                long currentUsn = sharedPreferences.getLong("KEY_CURRENT_USN", 0);

                // Stored only when it is exactly one past the local value; any gap schedules an
                // incremental sync from the local value instead.
                if (currentUsn + 1 == newUsn) {
                    sharedPreferences.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    EvneMexApp.Companion.requireInstance().scheduleIncrementalSync(currentUsn);
                }
            }

            // Saved whichever branch ran above, so the vault data keeps the number the server gave
            // its write.
            sharedPreferences.edit().putLong("KEY_VAULT_DATA_USN", newUsn).commit();

        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            // Retry makes WorkManager run the whole upload again with backoff, and each attempt
            // writes another backup document.
            return ListenableWorker.Result.retry();
        }

        // Cleared only on the success path, after the try block.
        sharedPreferences.edit().putBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", false).commit();

        return ListenableWorker.Result.success();
    }
}
