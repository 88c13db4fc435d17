/*
 * Shows the private cloud screen and picks the fragment it hosts. If a lock type is stored but the
 * app has no encryption key, onCreate calls onAppResumed on the app and builds nothing. Otherwise
 * it blocks screenshots unless they are allowed, sets an up arrow that acts as back, opens a
 * learn-more dialog on tap, and shows either ManageCloudFragment or TurnOnPrivateCloudFragment.
 * onResume clears resume-on-foreground whenever no lock type is stored.
 */
package com.evnemex.activities;

import android.view.WindowManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import dialogs.LearnMorePrivateCloudDialog;

import com.evnemex.EvneMexApp;
import com.evnemex.photoguard.R;

import com.evnemex.cloud.TurnOnPrivateCloudFragment;
import com.evnemex.cloud.ManageCloudFragment;

import app.lock.BaseLockActivity;

public class PrivateCloudActivity extends BaseLockActivity {
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle bundle) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        // -1 is the default for a missing lock_type, so a user with no lock never reaches the key
        // check. Example: any stored lock type with no key returns early, while a missing lock
        // type continues even without a key.
        if (sharedPreferences.getInt("lock_type", -1) != -1 && EvneMexApp.Companion.requireInstance().getEncryptionKey(false) == null) {
            super.onCreate(null);
            EvneMexApp.Companion.requireInstance().onAppResumed();
            return;
        }

        super.onCreate(bundle);
        // Block screenshots unless the user allowed them
        if (!getSharedPreferences("AppPreferences", MODE_PRIVATE).getBoolean("allow_screenshots_pref", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_private_cloud);
        ActionBar supportActionBar = getSupportActionBar();
        this.actionBar = supportActionBar;
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px);
            this.actionBar.setDisplayShowHomeEnabled(true);
        }

        findViewById(R.id.learn_more_private_cloud_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LearnMorePrivateCloudDialog().show(PrivateCloudActivity.this.getSupportFragmentManager(), null);
            }
        });

        Fragment fragment;
        // Both conditions are needed for the manage screen. If the cloud is enabled but isUnlocked
        // returns true, the activity still gets TurnOnPrivateCloudFragment.
        if (sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.requireInstance().isUnlocked()) {
            fragment = new ManageCloudFragment();
        } else {
            fragment = new TurnOnPrivateCloudFragment();
            Bundle bundle2 = new Bundle();
            // The intro-page flag is copied from the starting intent into the fragment's
            // arguments, and is false if the extra is absent.
            bundle2.putBoolean("KEY_IS_COMING_FROM_INTRO_PAGE", getIntent().getBooleanExtra("KEY_IS_COMING_FROM_INTRO_PAGE", false));
            fragment.setArguments(bundle2);
        }

        // No saved-state check guards this replace, so it also runs on recreation and swaps a new
        // fragment in for any restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.private_cloud_fragment_container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home is the up arrow set above; any other item goes to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getSharedPreferences("AppPreferences", MODE_PRIVATE).getInt("lock_type", -1) == -1) {
            EvneMexApp.Companion.requireInstance().setResumeOnForeground(false);
        }
    }
}
