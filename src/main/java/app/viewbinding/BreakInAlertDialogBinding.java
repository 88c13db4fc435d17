/*
 * Wraps the break-in alert dialog layout: a LinearLayout root holding one required TextView.
 * Callers either inflate the layout through inflate or wrap an existing view with bind, and both
 * paths run the same lookup, which throws when the view is missing instead of leaving a null
 * field.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class BreakInAlertDialogBinding {
  private final LinearLayout rootView;

  public final TextView recordedAlertsTxtView;

  private BreakInAlertDialogBinding(LinearLayout rootView, TextView recordedAlertsTxtView) {
    this.rootView = rootView;
    this.recordedAlertsTxtView = recordedAlertsTxtView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static BreakInAlertDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                boolean attachToParent) {
    // The view is inflated with attachToParent false and added afterwards, so it still takes its
    // layout params from parent. A true flag with a null parent fails at addView.
    View view = inflater.inflate(R.layout.fragment_new_break_in_alert_dialog, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static BreakInAlertDialogBinding bind(View rootView) {
    int id;
    // The labeled block is left by break on a failed lookup, so control reaches the throw with id
    // still naming the view that was not found.
    missingId: {
      id = R.id.recordedAlertsTxtView;
      TextView recordedAlertsTxtView = ViewBindings.findChildViewById(rootView, id);
      if (recordedAlertsTxtView == null) {
        break missingId;
      }

      return new BreakInAlertDialogBinding((LinearLayout) rootView, recordedAlertsTxtView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
