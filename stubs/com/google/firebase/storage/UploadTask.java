// Stand-in for Cloud Storage's upload (com.google.firebase.storage.UploadTask): copies a local file
// into the stand-in store in chunks, reporting progress, and stores the object with its metadata
// and MD5 only when the whole copy succeeded.
package com.google.firebase.storage;

import android.net.Uri;

import java.util.UUID;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(StorageReference reference, Uri file, StorageMetadata metadata, Uri existingUploadUri) {
        // A given existingUploadUri is only echoed back as the session URI; the copy still starts
        // from the first byte, whereas Cloud Storage resumes that session.
        Uri sessionUri = existingUploadUri != null
                ? existingUploadUri
                : Uri.parse("standin-upload://" + reference.getPath() + "?session=" + UUID.randomUUID());
        start(() -> reference.storeFrom(file, metadata, (done, total) ->
                progress(new TaskSnapshot(sessionUri, done, total, null)),
                this::isCancelRequested,
                stored -> new TaskSnapshot(sessionUri, stored.sizeBytes, stored.sizeBytes, stored)));
    }

    public class TaskSnapshot {

        private final Uri uploadSessionUri;
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(Uri uploadSessionUri, long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.uploadSessionUri = uploadSessionUri;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
