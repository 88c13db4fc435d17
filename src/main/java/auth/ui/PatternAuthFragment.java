/*
 * Pattern lock screen: a finished pattern is converted to a string and sent to the host listener
 * for verification, with this fragment as the view. On a wrong answer the pattern is shown in its
 * error state and cleared one second later by clearPatternTask, unless the user starts a new
 * pattern first.
 */
package auth.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.photoguard.R;

import java.util.List;

import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

public class PatternAuthFragment extends BaseAuthFragment {
  private PatternLockView patternLockView;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pattern_auth, container, false);
    patternLockView = view.findViewById(R.id.pattern_lock_view);
    // Disables haptic feedback while drawing.
    patternLockView.setTactileFeedbackEnabled(false);
    patternLockView.addPatternLockListener(patternListener);
    return view;
  }

  @Override
  public void onWrongPassword() {
    Toast.makeText(getActivity(), "Wrong Pattern. Try again.", Toast.LENGTH_LONG).show();
    // Show the pattern in its wrong state, then clear it after a second.
    patternLockView.setViewMode(PatternLockView.WRONG);
    // The delay is in milliseconds and is posted on the view's own queue, so onStarted can cancel
    // it.
    patternLockView.postDelayed(clearPatternTask, 1000);
  }

  private PatternLockViewListener patternListener =
      new PatternLockViewListener() {
        @Override
        public void onStarted() {
          // Cancels a pending clear so it does not wipe a pattern the user has just begun drawing.
          patternLockView.removeCallbacks(clearPatternTask);
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
          // Encodes the dot sequence as the string that verifyPassword receives.
          String patternPassword = PatternLockUtils.patternToString(patternLockView, pattern);
          Log.d(getClass().getName(), "Pattern complete");

          try {
            // Exceptions from verification are caught here, so a failure shows a message and is
            // recorded rather than propagating into the view.
            listener.verifyPassword(patternPassword, PatternAuthFragment.this);
          } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed while verifying the pattern", Toast.LENGTH_LONG)
                .show();
            FirebaseCrashlytics.getInstance().recordException(e);
          }
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> pattern) {}

        @Override
        public void onCleared() {
          Log.d(getClass().getName(), "Pattern has been cleared");
        }
      };

  Runnable clearPatternTask =
      new Runnable() {
        @Override
        public void run() {
          patternLockView.clearPattern();
        }
      };
}
