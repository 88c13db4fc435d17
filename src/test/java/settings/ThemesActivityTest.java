/*
 * Two independent scenarios on the themes screen, both reading the default shared preferences
 * rather than the AppPreferences file that TestVault writes. The first starts the screen with no
 * vault and checks that three keys stay absent. The second creates a vault, picks dark mode (which
 * recreates the activity) and then picks a lock-screen colour in the picker dialog. It checks both
 * the stored values and what the screen shows.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.widget.RadioButton;

import androidx.preference.PreferenceManager;

import com.evnemex.photoguard.R;
import com.evnemex.ui.settings.ColorPickerDialog;
import com.evnemex.ui.settings.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lock.LockType;

/** The themes screen: with a vault open the dark mode and a lock-screen colour are saved and shown; with none it saves nothing. */
@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {

    @Test
    public void withNoVaultOpenTheScreenStartsAndSavesNothing() {
        // setup runs create, start and resume, so anything the screen writes at startup would
        // already show in the checks below.
        ActivityController<ThemesActivity> controller = Robolectric.buildActivity(ThemesActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        assertFalse(prefs.contains("theme_preference"));
        assertFalse(prefs.contains("lock_screen_color"));
        assertFalse(prefs.contains("app_bar_color"));
    }

    @Test
    public void darkModeAndLockScreenColourAreSavedAndShown() throws Exception {
        // A vault is created first, so the screen runs with a vault open.
        TestVault.create("1234", LockType.PIN);
        ActivityController<ThemesActivity> controller = Robolectric.buildActivity(ThemesActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());

        ((RadioButton) controller.get().findViewById(R.id.radio_dark_mode)).performClick();
        Ui.idle();
        assertEquals("dark", prefs.getString("theme_preference", null));
        // Read through the controller rather than a held reference, so this is the instance now
        // shown.
        ThemesActivity themes = controller.get();   // recreated in the dark mode
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                themes.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(((RadioButton) themes.findViewById(R.id.radio_dark_mode)).isChecked());

        // The lock-screen card opens the picker; a colour picked there is saved and previewed.
        themes.findViewById(R.id.card_lock_screen_theme).performClick();
        Ui.idle();
        ColorPickerDialog picker =
                (ColorPickerDialog) themes.getSupportFragmentManager().findFragmentByTag("ColorPickerDialogLockScreen");
        assertNotNull("the colour picker is not shown", picker);
        // The swatch is searched for in the dialog's own window, because the dialog's views are
        // not in the activity's view tree.
        Ui.findByDescription(picker.requireDialog().getWindow().getDecorView(), "#E53935").performClick();
        Ui.idle();
        // The int carries full alpha; the default of 0 makes a missing value fail.
        assertEquals(0xFFE53935, prefs.getInt("lock_screen_color", 0));
        GradientDrawable preview = (GradientDrawable) themes.findViewById(R.id.lock_screen_color_preview).getBackground();
        // getColor returns a ColorStateList, and its default colour is the solid fill the preview
        // was given.
        assertEquals(0xFFE53935, preview.getColor().getDefaultColor());
    }
}
