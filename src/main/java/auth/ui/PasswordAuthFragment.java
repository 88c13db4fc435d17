package auth.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.photoguard.R;

/**
 * Password unlock screen. The typed password is passed to the listener together with this fragment
 * when the user presses Unlock or the keyboard's done key.
 */
public class PasswordAuthFragment extends BaseAuthFragment {
  private EditText passwordEditText;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_password_auth, container, false);
    passwordEditText = view.findViewById(R.id.auth_password_edit_text);
    passwordEditText.setOnEditorActionListener(
        (textView, actionId, event) -> {
          if (actionId == EditorInfo.IME_ACTION_DONE
              || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                  && event.getAction() == KeyEvent.ACTION_DOWN)) {
            submit();
            return true;
          }
          return false;
        });
    view.findViewById(R.id.auth_password_unlock_btn).setOnClickListener(v -> submit());
    return view;
  }

  private void submit() {
    String password = passwordEditText.getText().toString();
    if (password.isEmpty()) {
      return;
    }
    Log.d(PasswordAuthFragment.class.getSimpleName(), "Password entered");
    try {
      listener.verifyPassword(password, this);
    } catch (Exception e) {
      Toast.makeText(getActivity(), "Failed while verifying the password", Toast.LENGTH_LONG)
          .show();
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  @Override
  public void onWrongPassword() {
    Toast.makeText(getActivity(), R.string.auth_wrong_password, Toast.LENGTH_LONG).show();
    passwordEditText.getText().clear();
  }
}
