/*
 * Extends the shared settings screen with a lock type list, a fingerprint switch and a change-lock
 * entry. Lock changes go to ChangeLockActivity under request 1016, and onActivityResult either
 * relaunches it for another type or restarts the host activity. Enabling fingerprint starts
 * FingerprintSetupTask, which on a worker thread gets the AndroidKeyStore and an AES key
 * generator, checks device readiness, generates an authentication-bound key and initialises a
 * cipher. onPostExecute then shows a toast or a FingerprintDialog, and on authentication the IV
 * and encrypted key are stored and the switch is checked. Disabling deletes the key. The keyStore
 * field is shared between deleteKey and the task.
 */
package albums;

import android.content.Context;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;
import com.evnemex.photoguard.R;
import com.evnemex.photoguard.activities.ChangeLockActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import fingerprint.FingerprintDialog;
import lock.LockType;

public class LockSettingsFragment extends BaseSettingsFragment {

    /** Alias for our key in the Android Key Store */
    private static final String KEY_NAME = "my_fingerprint_key_name";

    /**
     * Holds the most recent setup task so onDestroy can cancel it and dismiss its dialog; it is
     * replaced each time fingerprint is enabled.
     */
    FingerprintSetupTask fingerprintTask;
    ListPreference lockTypePref;
    SwitchPreferenceCompat fingerprintPref;

    /**
     * Assigned in doInBackground on a worker thread and in deleteKey on the main thread; createKey
     * and initCipher rely on doInBackground having set both first.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The superclass call must come first because it loads the XML that the findPreference
        // calls below depend on.
        super.onCreatePreferences(savedInstanceState, rootKey);

        final SharedPreferences prefs = EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        final LockType lockType = LockType.fromValue(prefs.getInt("lock_type", -1));

        lockTypePref = (ListPreference) findPreference("lock_type_list");
        lockTypePref.setVisible(true);

        fingerprintPref = (SwitchPreferenceCompat) findPreference("enable_fingerprint");
        fingerprintPref.setVisible(true);

        // A ListPreference keeps values as strings, so the numeric preference value is converted
        // here to select the matching entry.
        lockTypePref.setValue(String.valueOf(lockType.getPreferenceValue()));// set initial value
        lockTypePref.setSummary(lockType.getDisplayName());

        lockTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The chosen entry's string is parsed back to an int and mapped to a LockType for
                // ChangeLockActivity. Returning false leaves the list unchanged; after a
                // successful change the screen restarts and reads the new type from prefs.
                final int selectedLockType = Integer.parseInt(o.toString());
                Intent intent = new Intent(getActivity(), ChangeLockActivity.class);
                intent.putExtra("lockType", LockType.fromValue(selectedLockType));
                startActivityForResult(intent, 1016);
                return false;
            }
        });

        // A PIN display name stays as it is, while other types are lowercased to fit inside the
        // summary sentence.
        String lockStr = lockType != LockType.PIN ? lockType.getDisplayName().toLowerCase() : lockType.getDisplayName();
        fingerprintPref.setSummary(getString(R.string.if_enabled_you_can_still, lockStr));
        fingerprintPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Enabling returns false so the switch turns on only in the dialog's
                // onAuthenticated callback. Disabling deletes the keystore entry and returns true
                // so false is persisted.
                if ((Boolean)o) {
                    if (canUseFingerprint()) {
                        fingerprintTask = new FingerprintSetupTask();
                        fingerprintTask.execute();
                    }
                    return false;
                } else {
                    deleteKey(KEY_NAME);
                    return true;
                }
            }
        });

        Preference p = findPreference("change_lock");
        p.setTitle(getString(R.string.change_lock, lockType.getDisplayName()));
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ChangeLockActivity.class);
                // Unlike the list listener, this passes the lock type captured when the screen was
                // built.
                intent.putExtra("lockType", lockType);
                startActivityForResult(intent, 1016);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 111 carries another LockType in the "lockType" extra, and ChangeLockActivity is
        // relaunched for it under the same request code. RESULT_OK restarts the host activity with
        // its own intent, and overridePendingTransition(0, 0) suppresses the animation so the
        // restart happens in place. Other codes are ignored.
        if (requestCode == 1016) {
            if (resultCode == 111) {
                LockType selectedLockType = (LockType) data.getSerializableExtra("lockType");
                Intent intent = new Intent(getActivity(), ChangeLockActivity.class);
                intent.putExtra("lockType", selectedLockType);
                startActivityForResult(intent, 1016);
            } else if (resultCode == Activity.RESULT_OK) {
                // restart the activity
                getActivity().startActivity(getActivity().getIntent());
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fingerprintTask != null) {
            // cancel(true) may interrupt the worker thread; the dialog is dismissed here because
            // onPostExecute is not called for a cancelled task.
            fingerprintTask.cancel(true);
            fingerprintTask.progressDialog.dismiss();
        }
    }

    private boolean canUseFingerprint() {
        return true;
    }

    /**
     * A fresh AndroidKeyStore instance replaces the shared field, and load(null) must run before
     * entries can be accessed; any failure is rethrown unchecked on the main thread.
     */
    private void deleteKey(String keyName) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyStore.load(null);
            keyStore.deleteEntry(keyName);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to delete key", e);
        }
    }

    /**
     * Async task to perform fingerprint readiness check and setup
     */
    private class FingerprintSetupTask extends AsyncTask<Void, Void, Void> {

        /** The objects I need to perform the cryptographic operations */
        Cipher cipher;
        /**
         * exception is set when the crypto objects or the key cannot be created, and leads to a
         * generic toast. errorMessage is set when the device is not ready or the cipher cannot be
         * initialised, and is shown as its own toast. onPostExecute checks exception first.
         */
        private Exception exception = null;
        private String errorMessage;
        private ProgressDialog progressDialog;

        public FingerprintSetupTask() {
            // Created in the constructor, which runs on the main thread while the fragment is
            // attached, so getActivity supplies the window context.
            progressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(getString(R.string.fingerprint_unlock));
            progressDialog.setMessage(getString(R.string.checking_support_in_device));
            progressDialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be cancelled, so the user cannot dismiss it while the check runs;
            // it is closed only in onPostExecute or onDestroy.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Generates an AES key in the Android Key Store that can only be used after user authentication.
         */
        public void createKey(String keyName, boolean invalidatedByEnrollment) {
            try {
                keyStore.load(null);
                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require the user to authenticate with a fingerprint to authorize every use
                        // of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // Called with true, so enrolling a new fingerprint invalidates the key; initCipher
                // then catches KeyPermanentlyInvalidatedException and returns false.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
                // Checked exceptions are wrapped so the catch-all around the createKey call in
                // doInBackground records them and sets exception.
                throw new RuntimeException(e);
            }
        }

        /**
         * Each crypto setup step records its failure to Crashlytics, sets exception and returns
         * early. The readiness checks then run in order, and the first one that fails sets
         * errorMessage. The return value is always null, because the outcome travels through the
         * fields to onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Set up the KeyStore and KeyGenerator
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                exception = e;
                return null;
            }
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                exception = e;
                return null;
            }

            // Set up the Cipher
            try {
                // The transformation must match the CBC block mode and PKCS7 padding in the key
                // spec, because the keystore key is restricted to those and cipher.init would
                // reject a different combination.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                exception = e;
                return null;
            }

            // Proceed only if the device has fingerprint hardware, a secure lock screen and an enrolled fingerprint
            KeyguardManager keyguardManager = EvneMexApp.Companion.requireInstance().getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = EvneMexApp.Companion.requireInstance().getSystemService(FingerprintManager.class);
            // Checked in this order: fingerprint manager, keyguard manager, hardware, secure lock
            // screen, then at least one enrolled fingerprint. If the keyguard manager is missing,
            // for example, the toast reads "No KeyGuard Manager".
            if (fingerprintManager == null) {
                errorMessage = "No Fingerprint Manager";
                return null;
            }
            if (keyguardManager == null) {
                errorMessage = "No KeyGuard Manager";
                return null;
            }
            if (!fingerprintManager.isHardwareDetected()) {
                errorMessage = "Fingerprint hardware is not available in your device";
                return null;
            }
            if (!keyguardManager.isKeyguardSecure()) {
                errorMessage = "Secure lock screen hasn't set up.\n"
                        + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint";
                return null;
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                errorMessage = "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint";
                return null;
            }

            try {
                createKey(KEY_NAME, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                exception = e;
                return null;
            }

            // initCipher returns false only for a permanently invalidated key; its other failures
            // propagate as RuntimeException from this thread.
            if (!initCipher(cipher, KEY_NAME)) {
                errorMessage = "Failed to init cipher";
            }
            return null;
        }

        /**
         * Initializes the cipher for encryption with the stored key.
         * Returns false if the key has been permanently invalidated.
         */
        private boolean initCipher(Cipher cipher, String keyName) {
            // ENCRYPT_MODE lets the cipher generate a fresh IV, which onAuthenticated later reads
            // with getIV. Because the key requires user authentication, the cipher becomes usable
            // only after the fingerprint check runs through the CryptoObject.
            try {
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (KeyPermanentlyInvalidatedException e) {
                return false;
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread; the progress dialog is dismissed before either toast or the
            // fingerprint dialog is shown.
            progressDialog.dismiss();
            if (exception != null) {
                Toast.makeText(getActivity(), "Validation for fingerprint support was failed", Toast.LENGTH_LONG).show();
                return;
            }
            if (errorMessage != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            FingerprintDialog newFragment = new FingerprintDialog();
            newFragment.setAuthCallback(new FingerprintDialog.AuthCallback() {
                @Override
                public void onAuthenticated(byte[] encryptedKey) {
                    // These are the fragment's preferences, which the base class pointed at
                    // "AppPreferences". "enable_fingerprint" is written here directly because the
                    // switch listener returned false and did not persist it.
                    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("encryptionIV", Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
                    prefsEditor.putString("fingerprintEncryptedFileEncryptionKey", Base64.encodeToString(encryptedKey, Base64.DEFAULT));
                    prefsEditor.putBoolean("enable_fingerprint", true);
                    prefsEditor.apply();

                    // change preference
                    fingerprintPref.setChecked(true);
                    Toast.makeText(EvneMexApp.Companion.requireInstance(), R.string.fingerprint_unlock_is_set, Toast.LENGTH_LONG).show();
                }
            });
            // The dialog authenticates against this initialised cipher, so the IV stored in the
            // callback comes from the same cipher object.
            newFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            newFragment.show(ft, "Confirm Fingerprint Dialog");
        }
    }
}
