/*
 * Wraps the password re-entry layout: a RelativeLayout root with one required TextInputEditText.
 * inflate builds the layout and calls bind, and bind returns a binding only when the
 * confirmPasswordEditText ID is found under the root. Otherwise it throws an exception naming that
 * ID.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.evnemex.photoguard.R;

public final class ReenterPasswordBinding {
    private final RelativeLayout rootView;

    public final TextInputEditText confirmPasswordEditText;

    private ReenterPasswordBinding(RelativeLayout rootView,
            TextInputEditText confirmPasswordEditText) {
        this.rootView = rootView;
        this.confirmPasswordEditText = confirmPasswordEditText;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * The view is inflated unattached and added to parent only when attachToParent is true, so
     * parent may be null only when the flag is false.
     */
    public static ReenterPasswordBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_reenter_password, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * The single lookup decides the result. A found field yields a binding, a missing one yields
     * NullPointerException with the resource name. A root that is not a RelativeLayout then fails
     * with ClassCastException at the return.
     */
    public static ReenterPasswordBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.confirmPasswordEditText;
            TextInputEditText confirmPasswordEditText = ViewBindings.findChildViewById(rootView, id);
            if (confirmPasswordEditText == null) {
                break missingId;
            }

            return new ReenterPasswordBinding((RelativeLayout) rootView, confirmPasswordEditText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
