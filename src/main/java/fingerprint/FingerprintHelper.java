package fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Listens for a fingerprint on the device's sensor with the given CryptoObject and tells the
 * callback (and the status text) how it went. Used by the fingerprint unlock screen and by the
 * settings' fingerprint dialog.
 */
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintCallback {
        void onListening();

        void onFailure();

        void onSuccess();
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView status;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status,
                             FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
    }

    /** Without a fingerprint manager (no sensor) nothing is listened for. */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (fingerprintManager == null) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        setStatus("Touch the fingerprint sensor", 1f);
        callback.onListening();
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        setStatus("Fingerprint recognized", 1f);
        callback.onSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        setStatus("Fingerprint not recognized. Try again", 0.5f);
        callback.onFailure();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Cancelling (stopListening) also ends here; only the text changes then.
        setStatus(errString, 0.5f);
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            callback.onFailure();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        setStatus(helpString, 1f);
    }

    private void setStatus(CharSequence text, float iconAlpha) {
        if (status != null) {
            status.setText(text);
        }
        if (icon != null) {
            icon.setAlpha(iconAlpha);
        }
    }
}
