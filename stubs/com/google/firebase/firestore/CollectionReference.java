// Stand-in for Firestore's collection handle (com.google.firebase.firestore.CollectionReference):
// a query over all its documents, and the way to name one of them.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(collectionPath + "/" + documentId);
    }
}
