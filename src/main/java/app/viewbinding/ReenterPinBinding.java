/*
 * Wraps the PIN re-entry layout, which exposes no child views, so the binding holds only its
 * RelativeLayout root. inflate builds the layout and calls bind, which rejects null and casts the
 * view.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evnemex.photoguard.R;

public final class ReenterPinBinding {
    private final RelativeLayout rootView;

    private ReenterPinBinding(RelativeLayout rootView) {
        this.rootView = rootView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ReenterPinBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_reenter_pin, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Validates only that rootView is non-null. The cast below then requires the root to be a
     * RelativeLayout, or it throws ClassCastException.
     */
    public static ReenterPinBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ReenterPinBinding((RelativeLayout) rootView);
    }
}
