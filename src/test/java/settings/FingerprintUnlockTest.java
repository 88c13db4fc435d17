/*
 * Drives one fingerprint scenario from start to finish on a vault made by TestVault. First the
 * settings switch is clicked and the confirm dialog is awaited. A sensor success then turns the
 * switch on. Next, with the app's key cleared, the unlock screen accepts another success. Finally
 * a second click turns the switch off. Every stage shares the app instance and the sensor shadow,
 * and each checks the switch, the stored preference, the started activity or the key store alias.
 */
package settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.evnemex.AuthActivity;
import com.evnemex.EvneMexApp;
import com.evnemex.activities.MainNavActivity;
import com.evnemex.activities.SettingsActivity;
import com.evnemex.photoguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyStore;

import lock.LockType;

/**
 * Settings > fingerprint unlock: turned on with a confirmed finger, it opens the vault at the
 * unlock screen with the same file key; turned off, its key is gone. The sensor is Robolectric's
 * fingerprint manager, the hardware key store the host's stand-in (host.StandInKeyStore).
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintUnlockTest {

    /**
     * Polls up to 100 times, running main-looper tasks and sleeping 20 ms each round. On timeout
     * it returns without failing, so the assertion that follows is what reports the problem.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Ui.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void fingerprintTurnedOnUnlocksAndTurnedOffIsGone() throws Exception {
        // The returned file key is kept so the key restored through the finger can be compared
        // with it at the end.
        byte[] fileKey = TestVault.create("1234", LockType.PIN);
        EvneMexApp app = EvneMexApp.Companion.requireInstance();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware, one enrolled finger and a secure keyguard are all set before the settings
        // screen is built, so the screen starts with that device state.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.idle();
        // Looked up only after idling, because fragment transactions are committed by tasks on the
        // main looper.
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        SwitchPreferenceCompat fingerprint = fragment.findPreference("enable_fingerprint");
        fingerprint.performClick();
        // The click only opens the confirm dialog in the fragment's child manager; it is polled
        // for rather than assumed present after a single idle.
        waitUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("Confirm Fingerprint Dialog") != null);
        assertFalse("on only once a finger is confirmed", fingerprint.isChecked());
        // The success goes to the authentication the dialog started; only then may the switch and
        // the preference read as on.
        sensor.authenticationSucceeds();
        Ui.idle();
        assertTrue(fingerprint.isChecked());
        assertTrue(TestVault.prefs().getBoolean("enable_fingerprint", false));

        // Locked again: the unlock screen asks for the finger and opens the vault with it.
        app.setEncryptionKey(null);
        // Built after the in-memory key is cleared, so the unlock screen starts locked and waits
        // for a finger.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Ui.idle();
        sensor.authenticationSucceeds();
        Ui.idle();
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertNotNull("the finger unlocks", next);
        assertEquals(MainNavActivity.class.getName(), next.getComponent().getClassName());
        // The key unwrapped through the fingerprint path must equal the original file key byte for
        // byte, so the same vault is open rather than one with a new key.
        assertArrayEquals(fileKey, app.getEncryptionKey(true).getCipherKey());

        // Turned off: the key store key is deleted.
        fingerprint.performClick();
        Ui.idle();
        // The default of true means this passes only when the preference is stored as false; a
        // missing value would fail it.
        assertFalse(TestVault.prefs().getBoolean("enable_fingerprint", true));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The key store must be loaded before it can be queried; the alias check then shows the
        // key was deleted, not just left unused.
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("my_fingerprint_key_name"));
    }
}
