/*
 * Lets the user rename an album. The caller supplies the id and current name as arguments, and the
 * current name appears as the input's hint. The positive button passes the entry, or the
 * untitled-album string when the entry is empty, to RenameAlbumTask. That task updates the
 * database off the main thread and may queue a cloud upload of the album.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.R;
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker;

public class RenameAlbumDialog extends DialogFragment {
    int albumId;
    String albumName;
    EditText nameInput;

    public static RenameAlbumDialog newInstance() {
        return new RenameAlbumDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        albumId = getArguments().getInt("albumId");
        // The name is used only as a hint and is not prefilled, so confirming an empty field gives
        // the untitled name, not the old one.
        albumName = getArguments().getString("albumName");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_rename_album, null);

        nameInput = dialogView.findViewById(R.id.album_name_edit_text);
        nameInput.setHint(albumName);

        builder.setView(dialogView);

        builder.setTitle(R.string.rename_album);

        // The listener is set through the builder, so the dialog closes as soon as the task
        // starts.
        builder.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nameInput.getText().toString();
                // Only an exactly empty string is replaced; a name made of spaces is kept as
                // typed.
                if(newName.equals("")) {
                    newName = getString(R.string.untitled_album);
                }
                new RenameAlbumTask(newName).execute();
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
        // Shows the keyboard together with the dialog.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    class RenameAlbumTask extends AsyncTask<Void, Void, Void> {
        String newName;
        RenameAlbumTask(String newName) {
            this.newName = newName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The task runs after the click, so the fragment may no longer be attached; when
            // getActivity() is null, nothing is written or queued. The database here is obtained
            // from the activity rather than the app instance.
            if(getActivity() != null) {
                AppDatabase.Companion.getDatabase(getActivity()).getAlbumDao().renameAlbum(albumId, newName);
                // An upload is queued only when the private-cloud preference is true and
                // isUnlocked() returns false; it needs a connected network and carries the album
                // id as a long.
                if (EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.requireInstance().isUnlocked()) {
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadAlbumDataWorker.class)
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_UPLOAD_ALBUM_WORKER_TAG")
                            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setInputData(new Data.Builder().putLong("KEY_ALBUM_ID", albumId).build())
                            .build();

                    WorkManager.getInstance(EvneMexApp.Companion.requireInstance()).beginWith(workRequest).enqueue();
                }
            }
            return null;
        }
    }
}
