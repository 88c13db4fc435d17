// Stand-in for a callable function handle (com.google.firebase.functions.HttpsCallableReference):
// call it with or without data; the answer (or a FirebaseFunctionsException) comes as a Task.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;
import com.google.firebase.auth.FirebaseAuth;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        // The caller's identity travels with the call, as the SDK sends the user's ID token.
        String uid = FirebaseAuth.getInstance().getUid();
        return Tasks.call(StandInStore.EXECUTOR,
                () -> new HttpsCallableResult(StandInServer.handle(name, data, uid)));
    }
}
