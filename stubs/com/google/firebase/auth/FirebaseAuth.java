// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth), which is not served here.
// A plain sign-in stand-in: the only way in is a custom token issued by the stand-in callable
// "verifyVerificationCode" (see com.google.firebase.functions.StandInServer); the token names the
// user id and e-mail kept in the server folder. The signed-in user is remembered on the device in
// SharedPreferences "firebase_auth_stand_in".
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;

import org.json.JSONObject;

import java.io.File;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() { }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return StandInStore.appContext()
                .getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email", null));
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            JSONObject account;
            synchronized (StandInStore.LOCK) {
                File tokenFile = new File(StandInStore.root("server/tokens"), token);
                if (!tokenFile.isFile()) {
                    throw new Exception("The custom token is not valid");
                }
                account = new JSONObject(StandInStore.readText(tokenFile));
                // A custom token signs in once.
                tokenFile.delete();
            }
            FirebaseUser user = new FirebaseUser(account.getString("uid"), account.getString("email"));
            prefs().edit()
                    .putString("uid", user.getUid())
                    .putString("email", user.getEmail())
                    .commit();
            return new AuthResult(user);
        });
    }
}
