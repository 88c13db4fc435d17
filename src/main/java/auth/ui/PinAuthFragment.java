/*
 * PIN lock screen: the PinLockView reports each digit and, once four are entered, the complete PIN
 * goes to the host listener for verification, with this fragment as the view. A wrong PIN shows a
 * message and resets the entry and its indicator dots.
 */
package auth.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.photoguard.R;

import com.andrognito.pinlockview.PinLockListener;

public class PinAuthFragment extends BaseAuthFragment {
  private PinLockView pinLockView;
  private IndicatorDots indicatorDots;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pin_auth, container, false);

    pinLockView = view.findViewById(R.id.pin_lock_view);
    indicatorDots = (IndicatorDots) view.findViewById(R.id.indicator_dots);
    // Attaching the dots lets the view fill them as digits are typed.
    pinLockView.attachIndicatorDots(indicatorDots);
    pinLockView.setPinLockListener(pinListener);
    // At this length the library calls onComplete, so a PIN must have exactly four digits.
    pinLockView.setPinLength(4);
    pinLockView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

    // The fixed type shows all four dot slots up front rather than growing with input.
    indicatorDots.setIndicatorType(IndicatorDots.TYPE_FIXED);

    return view;
  }

  @Override
  public void onWrongPassword() {
    Toast.makeText(getActivity(), "Wrong Pin. Try again.", Toast.LENGTH_LONG).show();
    pinLockView.resetPinLockView();
  }

  private PinLockListener pinListener =
      new PinLockListener() {
        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
          // Only the length is logged, never the digits.
          Log.d(
              PinAuthFragment.class.getSimpleName(),
              "Pin changed, new length " + pinLength);
        }

        @Override
        public void onComplete(String pin) {
          Log.d(PinAuthFragment.class.getSimpleName(), "Pin complete");

          try {
            // Errors during verification are caught, shown as a toast and recorded rather than
            // thrown out of the listener.
            listener.verifyPassword(pin, PinAuthFragment.this);
          } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed while verifying the pin", Toast.LENGTH_LONG)
                .show();
            FirebaseCrashlytics.getInstance().recordException(e);
          }
        }

        @Override
        public void onEmpty() {
          Log.d(PinAuthFragment.class.getSimpleName(), "Pin empty");
        }
      };
}
