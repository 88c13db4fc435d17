/*
 * Checks that two display preferences take effect at once and also after a restart. switchPref()
 * finds a switch in the settings fragment, and secure() reads the FLAG_SECURE bit of an activity's
 * window. In the first test a restart is simulated by resetting the night mode and running the
 * app's onCreate again; in the second, new activities are built after the preference changes.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.evnemex.EvneMexApp;
import com.evnemex.activities.SettingsActivity;
import com.evnemex.activities.TermsActivity;
import com.evnemex.photoguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lock.LockType;

/** Settings > dark theme and allow screenshots: each is applied, and again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    /**
     * Idles first so the preference fragment is attached and its preferences can be found; returns
     * null for a key the screen does not have.
     */
    private static SwitchPreferenceCompat switchPref(SettingsActivity settings, String key) {
        Ui.idle();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        return fragment.findPreference(key);
    }

    /**
     * Screenshots are blocked exactly when the window's flags include FLAG_SECURE.
     */
    private static boolean secure(android.app.Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void darkThemeIsAppliedAndKeptAfterRestart() throws Exception {
        TestVault.create("1234", LockType.PIN);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreferenceCompat darkTheme = switchPref(settings, "enable_dark_theme_pref");
        assertFalse(darkTheme.isChecked());

        darkTheme.performClick();
        Ui.idle();
        assertTrue(darkTheme.isChecked());
        assertTrue(TestVault.prefs().getBoolean("enable_dark_theme_pref", false));
        // The click both stores the preference and sets the process-wide default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A restart: the night mode starts from the default again and the app applies the setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Running onCreate again reads the stored preference and must set the night mode back to
        // YES.
        EvneMexApp.Companion.requireInstance().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A screen opened now is dark.
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Only the night bits of uiMode are compared, so other mode bits cannot affect the result.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void screenshotsAreBlockedUntilAllowed() throws Exception {
        TestVault.create("1234", LockType.PIN);
        // With the preference unset, a newly built screen blocks screenshots.
        assertTrue(secure(Robolectric.buildActivity(TermsActivity.class).setup().get()));

        // The controller is kept so that after the screen recreates itself, controller.get()
        // returns the new instance.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(secure(controller.get()));
        SwitchPreferenceCompat allow = switchPref(controller.get(), "allow_screenshots_pref");
        assertFalse(allow.isChecked());
        allow.performClick();
        Ui.idle();
        assertTrue(TestVault.prefs().getBoolean("allow_screenshots_pref", false));

        // The settings screen is recreated at once and asks the screen below to reload.
        SettingsActivity recreated = controller.get();
        // The recreated settings screen no longer sets FLAG_SECURE.
        assertFalse(secure(recreated));

        // After a restart every screen lets screenshots be taken.
        assertFalse(secure(Robolectric.buildActivity(TermsActivity.class).setup().get()));
        // Screens built after the change, settings included, also leave the flag off.
        assertFalse(secure(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }
}
