package settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.evnemex.activities.SettingsActivity;
import com.evnemex.photoguard.R;
import com.evnemex.photoguard.activities.ChangeLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import lock.LockType;

/**
 * Settings > lock type: the PIN 1234 is changed to the password "new pw" through the settings
 * screen and ChangeLockActivity's slides; the new password then opens the vault with the same file
 * key, so an earlier photo still opens, and the old PIN no longer does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeLockTest {

    @Test
    public void changePinToPasswordKeepsTheFileKey() throws Exception {
        byte[] fileKey = TestVault.create("1234", LockType.PIN);
        byte[] photo = "an earlier photo".getBytes(StandardCharsets.UTF_8);
        byte[] encryptedPhoto = TestVault.encryptPhoto(fileKey, photo);

        // Settings: pick "Password" in the lock type list.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.idle();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        ListPreference lockTypeList = fragment.findPreference("lock_type_list");
        assertNotNull(lockTypeList);
        assertEquals(String.valueOf(LockType.PIN.getPreferenceValue()), lockTypeList.getValue());
        assertFalse(lockTypeList.callChangeListener(String.valueOf(LockType.Password.getPreferenceValue())));

        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ChangeLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LockType.Password, started.intent.getSerializableExtra("lockType"));

        // ChangeLockActivity: confirm the PIN, then create and confirm the password.
        ChangeLockActivity change = Robolectric.buildActivity(ChangeLockActivity.class, started.intent).setup().get();
        Ui.enterPin(change, "1234");
        Ui.type(change, R.id.passwordEditText, "new pw");
        change.getNextButton().performClick();
        Ui.idle();
        Ui.type(change, R.id.confirmPasswordEditText, "new pw");
        change.getNextButton().performClick();
        Ui.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals(LockType.Password.getPreferenceValue(), TestVault.prefs().getInt("lock_type", -1));

        // Unlock with the new password: the same file key, so the earlier photo opens.
        byte[] opened = TestVault.open("new pw");
        assertArrayEquals(fileKey, opened);
        assertArrayEquals(photo, TestVault.decryptPhoto(opened, encryptedPhoto));
        assertNull(TestVault.open("1234"));

        // Back in settings the result restarts the screen, which now shows the password lock.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
    }
}
