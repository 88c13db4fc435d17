/*
 * Asks for an album's password and clears its lock when the entry matches. The caller passes the
 * album id and the stored key bytes as arguments. The positive button derives a key from the typed
 * text and compares the two. On a match, RemoveAlbumLockTask clears the password in the database
 * off the main thread and may queue a cloud upload of the album.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.vault.SecurityUtils;

import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.R;
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker;

import java.util.Arrays;

public class RemoveAlbumLockDialog extends DialogFragment {
    int albumId;
    EditText passwordInput;
    /**
     * Holds the stored key taken from the arguments; each entry is compared against it.
     */
    byte[] hashedPassword;

    public static RemoveAlbumLockDialog newInstance() {
        return new RemoveAlbumLockDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both arguments must be present, because newInstance attaches none.
        hashedPassword = getArguments().getByteArray("albumHashedPassword");
        albumId = getArguments().getInt("albumId");


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.fragment_enter_album_password_dialog, null);

        // Get the EditText fields from the layout
        passwordInput = dialogView.findViewById(R.id.album_password_edit_text);

        builder.setView(dialogView);

        builder.setTitle(R.string.remove_album_lock);

        // The listener is set through the builder, so AlertDialog closes the dialog after it runs
        // whether or not the password matched; after a wrong entry the user sees a toast and must
        // reopen the dialog.
        builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String inputPassword = passwordInput.getText().toString();
                // Arrays.equals compares byte contents, so both sides must come from
                // SecurityUtils.deriveKey as in AlbumLockDialog; an empty entry is derived and
                // compared like any other.
                if(Arrays.equals(hashedPassword, SecurityUtils.deriveKey(inputPassword))) {
                    new RemoveAlbumLockTask(albumId).execute();
                } else {
                    Toast.makeText(getActivity(), R.string.wrong_password_try_again, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Opens the soft keyboard together with the dialog.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    class RemoveAlbumLockTask extends AsyncTask<Void, Void, Void> {
        /**
         * The task keeps its own copy of the id, passed in at construction, rather than reading
         * the fragment's field.
         */
        int albumId;
        RemoveAlbumLockTask(int albumId) {
            this.albumId = albumId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The write runs on the background thread, and nothing is posted back, so no
            // confirmation is shown.
            AppDatabase.Companion.getDatabase(EvneMexApp.Companion.requireInstance()).getAlbumDao().removePassword(albumId);
            // This uses the same condition and request as the lock dialog: an upload is queued
            // only when the private-cloud preference is true and isUnlocked() returns false, and
            // it runs only with a connected network.
            if(EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.requireInstance().isUnlocked()) {
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadAlbumDataWorker.class)
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_UPLOAD_ALBUM_WORKER_TAG")
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(new Data.Builder().putLong("KEY_ALBUM_ID", albumId).build())
                        .build();

                WorkManager.getInstance(EvneMexApp.Companion.requireInstance()).beginWith(workRequest).enqueue();
            }
            return null;
        }
    }
}
