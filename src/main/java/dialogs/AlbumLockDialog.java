/*
 * Shows a password-and-confirm dialog that sets or changes the lock on one album. The caller
 * supplies the album id, and whether this is a first lock, through fragment arguments.
 * onCreateDialog reads them and builds the view, and onResume attaches validation to the positive
 * button. A valid entry starts SetAlbumLockTask, which stores the derived key off the main thread,
 * may queue a cloud upload of the album, then shows a toast and dismisses the dialog.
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
import android.widget.Button;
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

public class AlbumLockDialog extends DialogFragment {
    int albumId;
    boolean isSetLock;
    EditText passwordInput;
    EditText confirmInput;

    /**
     * newInstance attaches no arguments, so the caller must set "albumId" and "isSetAlbumLock"
     * before showing the dialog, because onCreateDialog reads them through getArguments() without
     * a null check.
     */
    public static AlbumLockDialog newInstance() {
        return new AlbumLockDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        albumId = getArguments().getInt("albumId");
        isSetLock = getArguments().getBoolean("isSetAlbumLock");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.fragment_set_album_lock_dialog, null);

        // Get the EditText fields from the layout
        passwordInput = dialogView.findViewById(R.id.album_password_edit_text);
        confirmInput = dialogView.findViewById(R.id.album_confirm_password_edit_text);

        builder.setView(dialogView);

        // The flag only picks the title here and the success message in onPostExecute; what gets
        // stored is the same either way.
        if(isSetLock) {
            builder.setTitle(R.string.set_album_lock);
        } else {
            builder.setTitle(R.string.change_album_lock);
        }

        // Click handling is set in onResume
        builder.setPositiveButton(R.string.set, null);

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
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog d = (AlertDialog) requireDialog();
        // getButton returns the button only once the dialog is shown, which DialogFragment has
        // done by onResume; setting the view's own click listener bypasses the automatic dismiss.
        Button b = d.getButton(Dialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();

                // The checks run in order, empty first and then mismatch; for example "abc" with
                // confirmation "abd" gives the mismatch toast, nothing is saved and the dialog
                // stays open.
                if(password.equals("")) {
                    Toast.makeText(getActivity(),R.string.album_password_cannot_be_empty, Toast.LENGTH_LONG).show();
                } else {
                    if(!password.equals(confirmInput.getText().toString())) {
                        Toast.makeText(getActivity(),R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
                    } else {

                        // The stored value is the result of SecurityUtils.deriveKey, not the typed
                        // text; RemoveAlbumLockDialog later compares entries against it using the
                        // same call.
                        byte[] hashedPassword = SecurityUtils.deriveKey(password);

                        new SetAlbumLockTask(hashedPassword).execute();
                    }
                }
            }

        });
    }

    class SetAlbumLockTask extends AsyncTask<Void, Void, Void> {

        byte[] hashedPassword;

        SetAlbumLockTask(byte[] hashedPassword) {
            this.hashedPassword = hashedPassword;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the task's background thread because the database call blocks.
            AppDatabase.Companion.getDatabase(EvneMexApp.Companion.requireInstance()).getAlbumDao().assignPassword(albumId, hashedPassword); // set album lock
            // An upload of the album data is queued only when the private-cloud preference is true
            // and isUnlocked() returns false; otherwise only the local row changes.
            if(EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.requireInstance().isUnlocked()) {
                // The request needs a connected network, carries both cloud tags, and passes the
                // album id widened to a long under "KEY_ALBUM_ID".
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

        @Override
        protected void onPostExecute(Void param) {
            String toastMsg;
            if(isSetLock) {
                toastMsg = getString(R.string.album_lock_was_set);
            } else {
                toastMsg = getString(R.string.album_lock_was_reset);
            }
            Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
            // Dismissal waits until the write has finished, so the dialog stays up while the task
            // runs.
            dismiss();
        }
    }
}
