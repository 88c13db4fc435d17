// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage.FirebaseStorage), which is
// not served here. Objects are kept on this machine as files under <store>/storage/<path>, each
// with its metadata (custom metadata, md5) beside it; see StorageReference.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() { }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }
}
