// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore), which is not
// served here. Documents and collections are kept on this machine as files (StandInDocuments);
// reads, writes and queries run on a background thread and answer through play-services Tasks.
package com.google.firebase.firestore;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private FirebaseFirestore() { }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(documentPath);
    }
}
