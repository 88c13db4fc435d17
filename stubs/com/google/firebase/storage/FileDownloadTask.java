// Stand-in for Cloud Storage's download to a file (com.google.firebase.storage.FileDownloadTask):
// copies a stored object out of the stand-in store into a local file, reporting progress.
package com.google.firebase.storage;

import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(StorageReference reference, File destination) {
        start(() -> {
            long size = reference.copyTo(destination, (done, total) ->
                    progress(new TaskSnapshot(done, total)), this::isCancelRequested);
            return new TaskSnapshot(size, size);
        });
    }

    public class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
