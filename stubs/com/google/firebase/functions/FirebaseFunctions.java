// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.FirebaseFunctions),
// which is not served here. A callable runs on a background thread as the signed-in user of
// FirebaseAuth (stand-in), doing the server's work in StandInServer on this machine's store.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    private FirebaseFunctions() { }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
