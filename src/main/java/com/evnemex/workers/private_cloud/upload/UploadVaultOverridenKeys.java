/*
 * One-time migration that copies the vault values from shared preferences into a new Firestore
 * backup document whose name ends with a random five-character suffix. The
 * DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS flag gates it. When the flag is already set, the worker
 * succeeds without touching the network, and the worker sets the flag itself only after the backup
 * write succeeds. Unlike the other uploaders, it writes no main document and requests no USN.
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadVaultOverridenKeys extends Worker {
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();

    public UploadVaultOverridenKeys(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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

        boolean didMigrateVaultKeys = sharedPreferences.getBoolean(
                "DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS",
                false
        );
        // UploadVaultEncryptedKeysWorker also sets this flag at its start, so once that worker has
        // run, this one does nothing.
        if (didMigrateVaultKeys)
            return ListenableWorker.Result.success();

        try {
            // Each run, including each retry, builds a fresh random name, so a retried attempt
            // writes a new document rather than the previous one.
            DocumentReference backupDocRef = firebaseFirestore.document(
                    String.format("users/%s/management_files/vault_data" + UUID.randomUUID().toString().substring(0, 5), auth.getUid())
            );

            Map<String, Object> docData = new HashMap<>();
            docData.put("pbkdf2_salt", sharedPreferences.getString("pbkdf2_salt", ""));
            // A missing lock_type is sent as the string -1, and missing strings as empty strings.
            docData.put("lock_type", String.valueOf(sharedPreferences.getInt("lock_type", -1)));
            docData.put("hashed_files_encryption_key", sharedPreferences.getString("hashed_files_encryption_key", ""));
            docData.put("symmetric_encrypted_files_encryption_key", sharedPreferences.getString("symmetric_encrypted_files_encryption_key", ""));
            docData.put("timestamp", (new Date()).getTime());

            // uploading data to the server
            Tasks.await(backupDocRef.set(docData));
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            // Retry leaves the flag unset, so the next attempt copies the values again.
            return ListenableWorker.Result.retry();
        }

        // commit writes synchronously, so the flag is stored before success is reported.
        sharedPreferences.edit().putBoolean("DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS", true).commit();

        return ListenableWorker.Result.success();
    }
}
