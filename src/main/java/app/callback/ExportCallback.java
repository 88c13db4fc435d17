package app.callback;

/**
 * Told when an export, delete or move task has finished.
 */
public interface ExportCallback {
    void onExportFinished(boolean showCopyToSdCard);
}
