// Stand-in for a Firestore document handle (com.google.firebase.firestore.DocumentReference):
// read it, or replace it whole (set without merge), in the stand-in store (StandInDocuments).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            synchronized (StandInStore.LOCK) {
                return new DocumentSnapshot(this, StandInDocuments.read(path));
            }
        });
    }

    public Task<Void> set(Map<String, ?> data) {
        Map<String, Object> fields = new LinkedHashMap<>(data);
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            synchronized (StandInStore.LOCK) {
                // An unsupported field value fails the returned task here, whereas Firestore
                // rejects it by throwing from set itself.
                StandInDocuments.write(path, fields);
            }
            return null;
        });
    }
}
