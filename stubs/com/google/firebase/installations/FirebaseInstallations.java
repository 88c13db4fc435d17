// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations),
// which is not served here. The "auth token" of this installation is a random id made once per
// install and kept in the app's SharedPreferences "firebase_installations_stand_in".
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;

import java.util.UUID;

public class FirebaseInstallations {

    private static FirebaseInstallations instance;

    private FirebaseInstallations() { }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        return Tasks.call(StandInStore.EXECUTOR, () -> {
            SharedPreferences prefs = StandInStore.appContext()
                    .getSharedPreferences("firebase_installations_stand_in", Context.MODE_PRIVATE);
            synchronized (FirebaseInstallations.class) {
                String token = prefs.getString("token", null);
                if (token == null || forceRefresh) {
                    token = UUID.randomUUID().toString();
                    prefs.edit().putString("token", token).commit();
                }
                return new InstallationTokenResult(token);
            }
        });
    }
}
