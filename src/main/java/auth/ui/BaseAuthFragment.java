/*
 * Holds the host activity as an AuthListener while attached, so subclasses can pass entered
 * credentials to it for checking.
 */
package auth.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import auth.AuthListener;
import auth.AuthView;

/** Base Fragment for auth types. */
public abstract class BaseAuthFragment extends Fragment implements AuthView {

  AuthListener listener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host activity does not implement AuthListener.
    this.listener = (AuthListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }
}
