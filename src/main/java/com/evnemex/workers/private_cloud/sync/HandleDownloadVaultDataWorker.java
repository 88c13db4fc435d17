/*
 * Fetches the signed-in user's vault_data Firestore document and, when its USN is newer than both
 * the sync point given as input and the USN stored locally, copies its salt, lock type and
 * encrypted key fields into AppPreferences. After that save it may rebuild the vault recovery key,
 * and it then calls the app's onAppResumed. Any exception, including a failed Firestore read, is
 * recorded to Crashlytics and ends the work with failure. Otherwise it ends with success, whether
 * or not anything was written.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.vault.VaultRecoveryUtilsKt;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.evnemex.EvneMexApp;

public class HandleDownloadVaultDataWorker extends Worker {
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    FirebaseAuth auth = FirebaseAuth.getInstance();

    public HandleDownloadVaultDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // A missing input gives -1, so any document USN of 0 or more passes the first check.
        long newestUsn = getInputData().getLong("KEY_SYNC_FROM_USN", -1);

        try {
            // Tasks.await blocks this worker thread until the read finishes and throws if it
            // fails, which lands in the catch below.
            DocumentSnapshot userVaultDataSnapshot = Tasks.await(firestore.document(String.format("users/%s/management_files/vault_data", auth.getUid()))
                            .get());
            long newVaultDataUsn = userVaultDataSnapshot.getLong("USN");

            // Example: input 5 and document USN 7 pass here; with a stored USN of 6, the check
            // below also passes because 7 > 6, and the keys are written.
            if (newVaultDataUsn > newestUsn) {
                // download encrypted keys
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
                // The stored value defaults to -1, so on a first download any USN of 0 or more is
                // saved.
                long currentVaultDataUsn = preferences.getLong("KEY_VAULT_DATA_USN", -1);

                if (currentVaultDataUsn != newVaultDataUsn && newVaultDataUsn > currentVaultDataUsn) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pbkdf2_salt", userVaultDataSnapshot.getString("pbkdf2_salt"));
                    // The document holds lock_type as a string. A non-numeric value throws here
                    // before apply runs, so none of the pending edits are saved and the work
                    // fails.
                    editor.putInt("lock_type", Integer.valueOf(userVaultDataSnapshot.getString("lock_type")));
                    editor.putString("hashed_files_encryption_key", userVaultDataSnapshot.getString("hashed_files_encryption_key"));
                    editor.putString("symmetric_encrypted_files_encryption_key", userVaultDataSnapshot.getString("symmetric_encrypted_files_encryption_key"));
                    // Fingerprint unlock is switched off every time new keys are written.
                    editor.putBoolean("enable_fingerprint", false);
                    // The document USN is saved in the same edit as the keys, so a later run
                    // against the same document skips this block.
                    editor.putLong("KEY_VAULT_DATA_USN", newVaultDataUsn);
                    editor.apply();
                    // The recovery key is made again only once the downloaded keys are saved.
                    if (preferences.getBoolean("enable_vault_recovery", false)) {
                        VaultRecoveryUtilsKt.createVaultRecoveryKeyAndSend(null, null);
                    }
                    // This runs only after new keys were written, so the app's resume handling
                    // sees the new preferences.
                    EvneMexApp.Companion.requireInstance().onAppResumed();
                }

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}
