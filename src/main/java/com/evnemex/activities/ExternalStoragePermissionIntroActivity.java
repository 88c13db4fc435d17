/*
 * Runs a one-slide intro that asks for write access to external storage and then moves on.
 * onCreate reads an intent extra, and onIntroFinished uses it to choose the next screen:
 * PrivateCloudActivity, which is passed the intro-page flag, or else AuthActivity. The intro then
 * finishes itself.
 */
package com.evnemex.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evnemex.AuthActivity;

import base.BaseIntroActivity;
import intro.IntroSlide;

public class ExternalStoragePermissionIntroActivity extends BaseIntroActivity {
    /**
     * Set once from the starting intent in onCreate; false when the extra is absent.
     */
    boolean shouldStartPrivateCloud;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.shouldStartPrivateCloud = getIntent().getBooleanExtra("KEY_SHOULD_START_PRIVATE_CLOUD_ACTIVITY", false);
        addSlide(new IntroSlide());
        setSkipButtonEnabled(false);
        setOffScreenPageLimitMaxSize();
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        setVibrate(true);
        setVibrateDuration(30);
    }

    @Override
    public void onIntroFinished() {
        super.onIntroFinished();
        Intent intent;
        if (this.shouldStartPrivateCloud) {
            intent = new Intent(this, PrivateCloudActivity.class);
            // Back to the private cloud screen as it was opened: from the intro page only if it was.
            intent.putExtra("KEY_IS_COMING_FROM_INTRO_PAGE", getIntent().getBooleanExtra("KEY_IS_COMING_FROM_INTRO_PAGE", false));
        } else {
            intent = new Intent(this, AuthActivity.class);
        }

        startActivity(intent);
        // Finishing removes the intro from the back stack, so pressing back on the next screen
        // does not show it again.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        super.onSkipPressed(fragment);
    }
}
