/*
 * Tests the decoy vault settings through the real screens, using TestVault to create the real
 * vault and to read the stored preferences. In the first test the decoy PIN goes from the settings
 * list to FakeVaultPreferenceActivity and then to SetupFakeVaultActivity, and the switch turns on
 * only once that setup's result is delivered. Its stored hash is checked by deriving a key again
 * with CryptoKeyBuilder from the same PIN and the stored salt. The other tests run the setup
 * screen on its own, once for a password vault and once to show that the real PIN cannot be used
 * as the decoy.
 */
package settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evnemex.activities.FakeVaultPreferenceActivity;
import com.evnemex.activities.SettingsActivity;
import com.evnemex.photoguard.R;
import com.evnemex.photoguard.activities.SetupFakeVaultActivity;
import com.facebook.crypto.CryptoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import crypto.CryptoKeyBuilder;
import lock.LockType;

/**
 * Settings > fake vault: the decoy PIN 9999 is set through FakeVaultPreferenceActivity and
 * SetupFakeVaultActivity; the real PIN is refused as a decoy PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoyVaultTest {

    /**
     * Clicks the fake vault entry in the settings list and returns the intent it starts, after
     * checking that the intent targets FakeVaultPreferenceActivity.
     */
    private Intent openFakeVaultSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.idle();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        Preference fakeVaultPref = fragment.findPreference("fake_vault_pref");
        assertNotNull(fakeVaultPref);
        fakeVaultPref.performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(FakeVaultPreferenceActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void decoyPinIsStoredAndTurnsTheDecoyVaultOn() throws Exception {
        // Every test first creates the real vault, since the decoy setup compares the decoy secret
        // against the real one.
        TestVault.create("1234", LockType.PIN);

        FakeVaultPreferenceActivity fakeVaultPrefs =
                Robolectric.buildActivity(FakeVaultPreferenceActivity.class, openFakeVaultSettings()).setup().get();
        SwitchCompat toggle = fakeVaultPrefs.findViewById(R.id.fake_vault_switch);
        assertFalse(toggle.isChecked());
        // Clicking the switch only starts the setup screen for a result; the switch itself stays
        // off.
        toggle.performClick();
        ShadowActivity.IntentForResult setup = shadowOf(fakeVaultPrefs).getNextStartedActivityForResult();
        assertEquals(SetupFakeVaultActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertFalse(toggle.isChecked()); // on only once a decoy secret is stored

        SetupFakeVaultActivity setupActivity =
                Robolectric.buildActivity(SetupFakeVaultActivity.class, setup.intent).setup().get();
        // The PIN is entered twice, once to set it and once to confirm it.
        Ui.enterPin(setupActivity, "9999");
        Ui.enterPin(setupActivity, "9999");
        assertEquals(Activity.RESULT_OK, shadowOf(setupActivity).getResultCode());

        // The decoy secret is kept as a key derived with its own salt.
        byte[] salt = Base64.decode(TestVault.prefs().getString("KEY_FAKE_VAULT_PBKDF2_SALT", ""), Base64.NO_WRAP);
        // A 256-bit key is derived from the decoy PIN and the salt stored in the preferences; it
        // must match the stored hashed value byte for byte.
        CryptoKeyBuilder builder = new CryptoKeyBuilder(CryptoConfig.KEY_256);
        builder.setPassword("9999");
        builder.setSalt(salt);
        builder.build();
        assertArrayEquals(Base64.decode(TestVault.prefs().getString("KEY_FAKE_VAULT_HASHED_PASSWORD", ""), Base64.NO_WRAP),
                builder.getCipherKey());

        // Delivering RESULT_OK back to the preference screen is what stores the enabled flag and
        // turns the switch on.
        shadowOf(fakeVaultPrefs).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertTrue(TestVault.prefs().getBoolean("KEY_FAKE_VAULT_ENABLED", false));
        assertTrue(toggle.isChecked());

        // The real PIN still opens the real vault.
        assertNotNull(TestVault.open("1234"));
    }

    @Test
    public void decoyPasswordIsSetFromTheKeyboardForAPasswordVault() throws Exception {
        // With a password vault the setup screen asks for a password, not a PIN.
        TestVault.create("real pw", LockType.Password);

        // The pager's buttons are hidden: both steps go on with the keyboard's action key.
        SetupFakeVaultActivity setupActivity =
                Robolectric.buildActivity(SetupFakeVaultActivity.class).setup().get();
        Ui.typeAndPressAction(setupActivity, R.id.passwordEditText, "decoy pw");
        Ui.typeAndPressAction(setupActivity, R.id.confirmPasswordEditText, "decoy pw");
        assertEquals(Activity.RESULT_OK, shadowOf(setupActivity).getResultCode());
        // Only the presence of the hash is checked here, which shows the password steps reached
        // the point of storing it.
        assertTrue(TestVault.prefs().contains("KEY_FAKE_VAULT_HASHED_PASSWORD"));
        // Setting the decoy leaves the real secret working.
        assertNotNull(TestVault.open("real pw"));
    }

    @Test
    public void theRealPinIsRefusedAsDecoyPin() throws Exception {
        TestVault.create("1234", LockType.PIN);

        SetupFakeVaultActivity setupActivity =
                Robolectric.buildActivity(SetupFakeVaultActivity.class).setup().get();
        // The real PIN is entered as both the decoy and its confirmation.
        Ui.enterPin(setupActivity, "1234");
        Ui.enterPin(setupActivity, "1234");
        // The screen ends with result code 111 rather than RESULT_OK.
        assertEquals(111, shadowOf(setupActivity).getResultCode());
        // After that refusal nothing is stored: the vault is not enabled and there is no hash.
        assertFalse(TestVault.prefs().getBoolean("KEY_FAKE_VAULT_ENABLED", false));
        assertFalse(TestVault.prefs().contains("KEY_FAKE_VAULT_HASHED_PASSWORD"));
    }
}
