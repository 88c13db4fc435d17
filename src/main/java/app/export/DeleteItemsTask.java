/*
 * Deletes a batch of media items from the vault on a background thread and shows how far it has
 * got in views that the task does not keep alive. onPreExecute shows the spinner, summary and
 * cancel views. doInBackground then deletes each item in array order, publishing a (current,
 * total) pair before each deletion so that onProgressUpdate can fill the two text views.
 * onPostExecute logs the batch size, hides the views again and notifies the listener.
 */
package app.export;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.callback.ExportCallback;
import model.MediaItem;
import app.vault.CloudUploadCleaner;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnemex.EvneMexApp;

import java.lang.ref.WeakReference;

public class DeleteItemsTask extends AsyncTask<Void, Integer, Void> {

    private MediaItem[] items;
    /**
     * Weak references let the host screen be released while deletion is still running; every UI
     * callback checks them before use.
     */
    private WeakReference<TextView> countText, totalText;
    private WeakReference<View> spinnerView, cancelView, summaryView;
    private ExportCallback completionListener;
    private FirebaseAnalytics analytics;

    public DeleteItemsTask(MediaItem[] items, View spinnerView, View cancelView,
                           View summaryView, TextView countText, TextView totalText, ExportCallback onFinish) {
        this.items = items;
        analytics = FirebaseAnalytics.getInstance(EvneMexApp.Companion.requireInstance());
        this.spinnerView = new WeakReference<>(spinnerView);
        this.cancelView = new WeakReference<>(cancelView);
        this.summaryView = new WeakReference<>(summaryView);
        this.countText = new WeakReference<>(countText);
        this.totalText = new WeakReference<>(totalText);
        this.completionListener = onFinish;
    }

    @Override
    protected Void doInBackground(Void... objects) {
        int i = 0;
        while (i < items.length) {
            // Progress is published before the item is deleted, so with three items the counter
            // reads "1" and "3" while the first one is being removed.
            publishProgress((i + 1), items.length);
            CloudUploadCleaner.deleteFromVault(EvneMexApp.Companion.requireInstance(), items[i++]);
        }
        return null;
    }

    public void onPostExecute(Void dummy) {
        Bundle log = new Bundle();
        // The logged value is the number of items requested, not a count of confirmed deletions.
        log.putInt("value", items.length);
        analytics.logEvent("delete_items", log);
        // Visibility is changed only when the spinner view can still be reached.
        if (spinnerView.get() != null) {
            spinnerView.get().setVisibility(View.GONE);
            summaryView.get().setVisibility(View.GONE);
            cancelView.get().setVisibility(View.GONE);
        }
        if (this.completionListener != null) {
            // Always reports false to the listener once deletion has ended.
            this.completionListener.onExportFinished(false);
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
