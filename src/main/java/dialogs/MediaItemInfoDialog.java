/*
 * Builds a read-only details dialog for one media item passed in the arguments. It fills path,
 * original path, size, date and resolution text views. Path and size come from a photo or video
 * file helper, chosen by the item's runtime type. Photo resolution arrives later from an
 * asynchronous bitmap load, while video resolution is read from a temporary file only if one
 * exists. A single OK button dismisses the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evnemex.photoguard.R;

import app.secure.FileDecryptor;
import app.secure.ImageExporter;
import com.evnemex.extensions.glide.ImageLoader;
import app.secure.ImageSource;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import model.CloudStatus;
import model.MediaItem;
import model.PhotoItem;
import model.VideoItem;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

public class MediaItemInfoDialog extends DialogFragment {

    /**
     * Converts bytes to mebibytes with two decimals; 5,242,880 gives "5.00 MB" and 1,572,864 gives
     * "1.50 MB".
     */
    private static String formatSize(long size) {
        double sz = ((double) size) / (1024 * 1024);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        return decimalFormat.format(sz) + " MB";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The "KEY_MEDIA_ITEM" argument is required; a missing item throws before any view is
        // built.
        MediaItem mediaItem = getArguments().getParcelable("KEY_MEDIA_ITEM");
        if(mediaItem == null) {
            throw new RuntimeException("MediaItem is null, some error occurred");
        }

        // The toast is only an extra notice and the dialog is still built; a PhotoItem gets the
        // image text and any other type gets the video text.
        if(mediaItem.getCloudStatus() == CloudStatus.FILE_SIZE_TOO_LARGE) {
            if(mediaItem instanceof PhotoItem) {
                Toast.makeText(getActivity(), "Image file is too large to be uploaded to the Private Cloud (max 30MB)", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Video file is too large to be uploaded to the Private Cloud (max 2.5GB)", Toast.LENGTH_LONG).show();
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_media_item_info_layout, null);

        builder.setView(view);

        TextView pathTxt = view.findViewById(R.id.path_txt);
        TextView originalPathTxt = view.findViewById(R.id.original_path_txt);
        TextView sizeTxt = view.findViewById(R.id.size_txt);
        TextView resolutionTxt = view.findViewById(R.id.resolution_txt);
        TextView dateAddedTxt = view.findViewById(R.id.date_added_txt);
        TextView dateCreatedTxt = view.findViewById(R.id.date_created_txt);

        // A null original path or null real creation date shows the unknown string instead of a
        // value.
        if(mediaItem.getOriginalPath() == null) {
            originalPathTxt.setText(R.string.unknown);
        } else {
            originalPathTxt.setText(mediaItem.getOriginalPath());
        }

        // The pattern gives the full month name, a two-digit day, a four-digit year and 24-hour
        // time, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm");

        if(mediaItem.getRealCreationDate() == null) {
            dateCreatedTxt.setText(R.string.unknown);
        } else {
            dateCreatedTxt.setText(sdf.format(mediaItem.getRealCreationDate()));
        }
        // The added date is formatted without a null check, so every item must carry one.
        dateAddedTxt.setText(sdf.format(mediaItem.getCreationDate()));

        if (mediaItem instanceof PhotoItem) {
            ImageSource ci = new ImageExporter(mediaItem.getFileName());
            pathTxt.setText(ci.getFilePath());
            sizeTxt.setText(formatSize(ci.getFileSize()));

            // The bitmap loads asynchronously with the application context. The resolution text is
            // set when it is ready, and the bitmap is recycled at once because only its size is
            // needed.
            ImageLoader.with(getContext().getApplicationContext()).asBitmap().load(ci).into(new SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    resolutionTxt.setText(String.format("%d x %d", resource.getWidth(), resource.getHeight()));
                    resource.recycle();
                }
            });
        } else if (mediaItem instanceof VideoItem) {
            // Items that are neither PhotoItem nor VideoItem leave path, size and resolution at
            // their layout defaults.
            ImageSource ci = new FileDecryptor(mediaItem.getFileName());
            pathTxt.setText(ci.getFilePath());
            sizeTxt.setText(formatSize(ci.getFileSize()));
            // Resolution is read only when "tmp_vid.mp4" exists in the app's files directory;
            // otherwise the resolution view keeps its layout text.
            File tmp = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "tmp_vid.mp4");
            if(tmp.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(tmp.getAbsolutePath());
                } catch(RuntimeException e) {
                    Toast.makeText(getActivity(), R.string.video_still_decrypted, Toast.LENGTH_LONG).show();
                }

                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // If either dimension is missing, the whole resolution shows as unknown rather
                // than as a partial value.
                if (width == null || height == null) {
                    resolutionTxt.setText(R.string.unknown);
                } else {
                    resolutionTxt.setText(String.format("%s x %s", width, height));
                }
                try {
                    // Errors from release() are ignored because both values have already been
                    // read.
                    retriever.release();
                } catch (Exception e) {
                    // Nothing more to free here.
                }
            }
        }

        // The only button is OK, placed in the negative slot; it dismisses the fragment.
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaItemInfoDialog.this.dismiss();
            }
        });


        return builder.create();
    }
}
