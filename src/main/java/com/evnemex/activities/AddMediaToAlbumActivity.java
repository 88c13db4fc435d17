/*
 * Hosts the screen that adds media to an album, and builds it only while the app holds an
 * encryption key. Without a key, onCreate calls onAppResumed on the app and stops. With a key, it
 * blocks screenshots unless the user allows them, sets resume-on-foreground, and puts
 * AddToAlbumFragment into the frame.
 */
package com.evnemex.activities;

import android.view.WindowManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evnemex.EvneMexApp;
import com.evnemex.photoguard.R;

import albums.AddToAlbumFragment;

public class AddMediaToAlbumActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities beneath this one in the task, so leaving does
        // not return to them.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        if (EvneMexApp.Companion.requireInstance().getEncryptionKey(false) == null) {
            // super.onCreate must still run before returning early; passing null drops any saved
            // state.
            super.onCreate(null);
            EvneMexApp.Companion.requireInstance().onAppResumed();
            return;
        }

        super.onCreate(bundle);
        // Block screenshots unless the user allowed them
        if (!getSharedPreferences("AppPreferences", MODE_PRIVATE).getBoolean("allow_screenshots_pref", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_add_media_external_share);
        EvneMexApp.Companion.requireInstance().setResumeOnForeground(true);
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the fragment itself; adding it again would stack a duplicate.
        if (bundle == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, new AddToAlbumFragment());
            transaction.commit();
        }
    }
}
