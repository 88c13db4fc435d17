/*
 * Builds the fingerprint prompt in code and ties it to the fragment lifecycle. The caller sets the
 * crypto object and the callback before the dialog is shown, because onResume hands the crypto
 * object to FingerprintHelper. The helper then reports back through the three FingerprintCallback
 * methods. The sensor is listened to only between onResume and onPause, and only a success leads
 * to encryption and dismissal.
 */
package fingerprint;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evnemex.EvneMexApp;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Asks for a fingerprint to turn fingerprint unlock on (LockSettingsFragment). Once the finger is
 * recognized, the vault's file key is encrypted with the fingerprint-bound cipher of the
 * CryptoObject and handed to the AuthCallback, which stores it.
 */
public class FingerprintDialog extends DialogFragment implements FingerprintHelper.FingerprintCallback {

    public interface AuthCallback {
        void onAuthenticated(byte[] encryptedKey);
    }

    /**
     * May stay null; the key is then still encrypted, but the result is dropped when the dialog
     * closes.
     */
    private AuthCallback authCallback;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintHelper fingerprintHelper;

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * Must be set before onResume runs, because this object is what the sensor listens with and
     * its cipher encrypts the key.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 24 dp to pixels, for example 48 px per side at density 2.0.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(requireContext());
        TextView status = new TextView(requireContext());
        content.addView(icon);
        content.addView(status);

        // The system service can be null; the helper then never listens, and the dialog stays idle
        // until it is cancelled.
        fingerprintHelper = new FingerprintHelper(
                requireContext().getSystemService(FingerprintManager.class), icon, status, this);

        return new AlertDialog.Builder(requireContext())
                .setTitle("Confirm fingerprint")
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        fingerprintHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling makes the helper receive FINGERPRINT_ERROR_CANCELED, which only changes the
        // status text and does not call onFailure.
        fingerprintHelper.stopListening();
    }

    /**
     * The helper already updates the text and icon, so nothing more is needed here.
     */
    @Override
    public void onListening() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
        byte[] fileKey = EvneMexApp.Companion.requireInstance().getEncryptionKey(true).getCipherKey();
        try {
            // The cipher is the one passed to authenticate with the recognized finger, and doFinal
            // encrypts the whole key in one call.
            byte[] encryptedKey = cryptoObject.getCipher().doFinal(fileKey);
            if (authCallback != null) {
                authCallback.onAuthenticated(encryptedKey);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Throwing skips the dismiss below, so the dialog stays open.
            throw new RuntimeException("Failed to encrypt the key with the fingerprint cipher", e);
        }
        // Unlike dismiss(), this does not throw if success arrives after the fragment's state was
        // saved.
        dismissAllowingStateLoss();
    }
}
