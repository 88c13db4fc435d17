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
 * screen and ChangeLockActivity's slides, typed and sent with the keyboard's action key (the pager's
 * buttons are hidden there); the new password then opens the vault with the same file key, so an
 * earlier photo still opens, and the old PIN no longer does. Then the same back to a PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeLockTest {

    /** Picks the lock type in the settings' list; returns the settings screen's start of ChangeLockActivity. */
    private static ShadowActivity.IntentForResult pickLockType(SettingsActivity settings, LockType current, LockType wanted) {
        Ui.idle();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        ListPreference lockTypeList = fragment.findPreference("lock_type_list");
        assertNotNull(lockTypeList);
        assertEquals(String.valueOf(current.getPreferenceValue()), lockTypeList.getValue());
        assertFalse(lockTypeList.callChangeListener(String.valueOf(wanted.getPreferenceValue())));

        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ChangeLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(wanted, started.intent.getSerializableExtra("lockType"));
        return started;
    }

    @Test
    public void changePinToPasswordAndBackKeepsTheFileKey() throws Exception {
        byte[] fileKey = TestVault.create("1234", LockType.PIN);
        byte[] photo = "an earlier photo".getBytes(StandardCharsets.UTF_8);
        byte[] encryptedPhoto = TestVault.encryptPhoto(fileKey, photo);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity.IntentForResult started = pickLockType(settings, LockType.PIN, LockType.Password);

        // ChangeLockActivity: confirm the PIN, then create and confirm the password from the keyboard.
        ChangeLockActivity change = Robolectric.buildActivity(ChangeLockActivity.class, started.intent).setup().get();
        Ui.enterPin(change, "1234");
        Ui.typeAndPressAction(change, R.id.passwordEditText, "new pw");
        Ui.typeAndPressAction(change, R.id.confirmPasswordEditText, "new pw");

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

        // Back to a PIN: the password is confirmed from the keyboard, then the new PIN is set.
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        started = pickLockType(restarted, LockType.Password, LockType.PIN);
        ChangeLockActivity back = Robolectric.buildActivity(ChangeLockActivity.class, started.intent).setup().get();
        Ui.typeAndPressAction(back, R.id.confirmPasswordEditText, "new pw");
        Ui.enterPin(back, "5678");
        Ui.enterPin(back, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertEquals(LockType.PIN.getPreferenceValue(), TestVault.prefs().getInt("lock_type", -1));
        assertArrayEquals(photo, TestVault.decryptPhoto(TestVault.open("5678"), encryptedPhoto));
        assertNull(TestVault.open("new pw"));
    }
}
