// Stand-in for Cloud Storage's transfer progress callback (com.google.firebase.storage.OnProgressListener).
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
