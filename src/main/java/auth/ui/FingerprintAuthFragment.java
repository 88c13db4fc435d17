/*
 * Shows a fingerprint prompt and, on a recognized finger, decrypts the stored file key with the
 * cipher set through setCryptoObject and hands it to AuthActivity. The lock type from the
 * arguments picks the label of a button that switches to the matching manual auth screen.
 * FingerprintHelper reports back through the callback methods, which start and stop the shimmer
 * animation; listening runs only between onResume and onPause.
 */
package auth.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.AuthActivity;
import com.evnemex.photoguard.R;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import fingerprint.FingerprintHelper;
import lock.LockType;

public class FingerprintAuthFragment extends Fragment
    implements FingerprintHelper.FingerprintCallback {
  private FingerprintHelper fingerprintHelper;
  private FingerprintManager.CryptoObject cryptoObject;
  private ShimmerFrameLayout shimmerLayout;
  private LockType lockType;
  private Button usePasswordButton;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_fingerprint_auth, container, false);
    Bundle bundle = getArguments();

    // The shimmering effect layout.
    shimmerLayout = view.findViewById(R.id.shimmer_layout);
    // The arguments must carry "defined_lock_type"; it sets the fallback button label here and the
    // screen that usePassword opens.
    lockType = (LockType) bundle.getSerializable("defined_lock_type");

    // Manual password button.
    usePasswordButton = view.findViewById(R.id.use_pass_btn);
    // Lock types other than these three keep the button text from the layout.
    switch (lockType) {
      case Password:
        usePasswordButton.setText(R.string.use_password);
        break;
      case PIN:
        usePasswordButton.setText(R.string.use_pin_code);
        break;
      case Pattern:
        usePasswordButton.setText(R.string.use_pattern);
        break;
    }
    usePasswordButton.setOnClickListener(view1 -> usePassword());

    // The helper gets the icon and status text views to update, and this fragment as its callback.
    fingerprintHelper =
        new FingerprintHelper(
            getActivity().getSystemService(FingerprintManager.class),
            view.findViewById(R.id.fingerprint_icon),
            view.findViewById(R.id.fingerprint_status_txt),
            this);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    fingerprintHelper.stopListening();
    shimmerLayout.hideShimmer();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Uses whatever cryptoObject is set at this point, so setCryptoObject must be called before
    // the fragment resumes for onSuccess to have a cipher.
    fingerprintHelper.startListening(cryptoObject);
    shimmerLayout.showShimmer(true);
  }

  public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
    this.cryptoObject = cryptoObject;
  }

  @Override
  public void onListening() {
    // Callbacks can arrive after the fragment is detached; with no activity there is nothing to
    // update.
    if (getActivity() == null) return;
    shimmerLayout.showShimmer(true);
  }

  @Override
  public void onFailure() {
    if (getActivity() == null) return;
    shimmerLayout.hideShimmer();
  }

  @Override
  public void onSuccess() {
    if (getActivity() == null) return;
    shimmerLayout.hideShimmer();
    SharedPreferences sharedPreferences =
        getActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    // Stored as Base64 text; decoding gives the ciphertext that the cryptoObject cipher turns back
    // into the raw file key.
    String encryptedFileEncryptionKey64 =
        sharedPreferences.getString("fingerprintEncryptedFileEncryptionKey", null);
    byte[] encryptedFileEncryptionKey =
        Base64.decode(encryptedFileEncryptionKey64, Base64.DEFAULT);
    byte[] rawFileEncryptionKey;
    try {
      rawFileEncryptionKey = cryptoObject.getCipher().doFinal(encryptedFileEncryptionKey);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      Toast.makeText(
              getActivity(),
              "Your device's fingerprint was invalidated, falling back to master password login.",
              Toast.LENGTH_LONG)
          .show();
      FirebaseCrashlytics.getInstance().recordException(e);
      ((AuthActivity) getActivity()).disableFingerprintLogin();
      return;
    }

    ((AuthActivity) getActivity()).completeLogin(rawFileEncryptionKey, false);
  }

  /**
   * Lets the user skip the fingerprint and open the auth screen for the configured lock type.
   */
  private void usePassword() {
    ((AuthActivity) getActivity()).showAuthFragment(lockType);
  }
}
