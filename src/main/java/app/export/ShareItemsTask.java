/*
 * Decrypts selected vault photos and videos into the media cache directory on a background thread
 * and hands the resulting content URIs to the system share chooser. Photos go through
 * ImageExporter and videos through FileDecryptor. An item that fails to decrypt is skipped, and
 * the failure is kept in a field for onPostExecute. Progress and visibility handling match the
 * delete task: views are held weakly, shown in onPreExecute and hidden after the share.
 * onPostExecute picks a single or multiple send action and the MIME type, then starts the chooser
 * only while the activity is still reachable.
 */
package app.export;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.secure.FileDecryptor;
import app.secure.ImageExporter;
import app.secure.ImageSource;
import model.MediaItem;
import model.PhotoItem;
import model.VideoItem;
import app.vault.AppUtils;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShareItemsTask extends AsyncTask<Void, Integer, ArrayList<Uri>> {

    private MediaItem[] items;
    private WeakReference<TextView> countText, totalText;
    private WeakReference<View> spinnerView, cancelView, summaryView;
    /**
     * Holds only the most recent decryption failure; a non-null value makes onPostExecute show a
     * single toast, however many items failed.
     */
    private Exception error = null;
    private FirebaseAnalytics analytics;
    private WeakReference<Activity> activityRef;
    /**
     * The last item that decrypted successfully, used to choose the MIME type when exactly one URI
     * is shared.
     */
    private MediaItem lastShared = null;

    public ShareItemsTask(MediaItem[] items, View spinnerView, View cancelView,
                          View summaryView, TextView countText, TextView totalText, Activity activity) {
        this.items = items;
        analytics = FirebaseAnalytics.getInstance(EvneMexApp.Companion.requireInstance());
        this.spinnerView = new WeakReference<>(spinnerView);
        this.cancelView = new WeakReference<>(cancelView);
        this.summaryView = new WeakReference<>(summaryView);
        this.countText = new WeakReference<>(countText);
        this.totalText = new WeakReference<>(totalText);
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... objects) {
        // Creates the cache directory before any decrypted file is written into it.
        AppUtils.getMediaCacheDir().mkdirs();
        ArrayList<Uri> shareable = new ArrayList<>();

        // Decrypt each item into the cache directory and expose it through the FileProvider
        for (int i = 0; i < items.length; i++) {
            publishProgress((i + 1), items.length);
            ImageSource exporter = null;
            MediaItem item = items[i];
            if (item instanceof PhotoItem)
                exporter = new ImageExporter(item.getFileName());
            else if (item instanceof VideoItem)
                exporter = new FileDecryptor(item.getFileName());

            // The prefix marks decrypted copies in the cache; the rest of the name is the item's
            // stored file name.
            String filename = "photoguard_shared_" + item.getFileName();
            File share = new File(AppUtils.getMediaCacheDir(), filename);
            try {
                exporter.decryptTo(androidx.documentfile.provider.DocumentFile.fromFile(share), this);
            } catch (IOException | KeyChainException | CryptoInitializationException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // The exception is recorded, and continue skips adding a URI, so the returned list
                // holds only the items that decrypted.
                error = e;
                continue;
            }

            // The authority string has to match a FileProvider declared by the app, otherwise no
            // URI can be built for the cache file.
            Uri uri = FileProvider.getUriForFile(EvneMexApp.Companion.requireInstance(), "com.evnemex.photoguard.fileprovider", share);
            shareable.add(uri);
            lastShared = item;
        }
        return shareable;
    }

    public void onPostExecute(ArrayList< Uri > shareable) {
        if (error != null) {
            Toast.makeText(EvneMexApp.Companion.requireInstance(), "Failed sharing a file", Toast.LENGTH_SHORT).show();
        }

        // If every item failed, or the array was empty, no intent is built and only the toast (if
        // any) and the hiding of the views happen.
        if (shareable.size() > 0) {
            Intent intent = new Intent();
            if (shareable.size() > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // All photos go out as image/*, all videos as video/*, a mix as */*.
                boolean hasPhotos = false, hasVideos = false;
                for (MediaItem item : items) {
                    if (item instanceof PhotoItem) hasPhotos = true; else hasVideos = true;
                }
                intent.setType(hasPhotos && hasVideos ? "*/*" : (hasPhotos ? "image/*" : "video/*"));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareable);
            } else {
                intent.setAction(Intent.ACTION_SEND);
                // The single-item type is taken from the item that was actually shared.
                intent.setType((lastShared instanceof PhotoItem) ? "image/*" : "video/*");
                intent.putExtra(Intent.EXTRA_STREAM, shareable.get(0));
            }
            // Lets the receiving app read (and write) through the shared URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // When the activity is gone, neither the chooser nor the share analytics event
            // happens.
            if (this.activityRef.get() != null) {
                this.activityRef.get().startActivity(Intent.createChooser(intent, "Share via.."));
                Bundle log = new Bundle();
                log.putInt("value", shareable.size());
                analytics.logEvent("share_items", log);
            }
        }
        // The progress views are hidden whether or not anything was shared.
        if (spinnerView.get() != null) {
            spinnerView.get().setVisibility(View.GONE);
            summaryView.get().setVisibility(View.GONE);
            cancelView.get().setVisibility(View.GONE);
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        if (countText.get() != null) {
            countText.get().setText(String.valueOf(progress[0]));
            totalText.get().setText(String.valueOf(progress[1]));
        }
    }

    public void onPreExecute() {
        if (spinnerView.get() != null) {
            spinnerView.get().setVisibility(View.VISIBLE);
            summaryView.get().setVisibility(View.VISIBLE);
            cancelView.get().setVisibility(View.VISIBLE);
        }
    }
}
