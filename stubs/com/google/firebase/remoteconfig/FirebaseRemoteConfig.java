// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig),
// which is not served here. Values come from the JSON file <store>/remote_config.json when a
// tester puts one there (for example {"should_show_rate_card": true}); otherwise the defaults
// (false) apply, as for an app that never fetched a config.
package com.google.firebase.remoteconfig;

import com.google.firebase.StandInStore;

import org.json.JSONObject;

import java.io.File;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() { }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        try {
            File file = new File(StandInStore.base(), "remote_config.json");
            return file.isFile() && new JSONObject(StandInStore.readText(file)).optBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }
}
