/*
 * Wraps a view that already contains a PatternLockView and exposes that child by type. There is no
 * inflate, so the view tree must be built elsewhere and passed to bind, which throws when the
 * pattern_lock_view ID is absent. The root is kept as a plain View with no cast, so any root type
 * is accepted.
 */
package app.viewbinding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

import com.andrognito.patternlockview.PatternLockView;
import com.evnemex.photoguard.R;

public final class PatternLockBinding {
    private final View rootView;

    public final PatternLockView patternLockView;

    private PatternLockBinding(View rootView, PatternLockView patternLockView) {
        this.rootView = rootView;
        this.patternLockView = patternLockView;
    }

    /**
     * Returns a binding only when pattern_lock_view is found under rootView. Otherwise it throws
     * NullPointerException with that ID's resource name.
     */
    public static PatternLockBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.pattern_lock_view;
            PatternLockView patternLockView = ViewBindings.findChildViewById(rootView, id);
            if (patternLockView == null) {
                break missingId;
            }

            return new PatternLockBinding(rootView, patternLockView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
