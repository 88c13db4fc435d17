/*
 * Wraps an already built view containing a pin entry view and its indicator dots, and exposes both
 * by type. Only bind is provided, so inflation happens elsewhere. The root is stored as a plain
 * View without a cast, so any layout type may serve as the container. Both children are required.
 */
package app.viewbinding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.evnemex.photoguard.R;

public final class PinLockBinding {
    private final View rootView;

    public final IndicatorDots indicatorDots;

    public final PinLockView pinLockView;

    private PinLockBinding(View rootView, IndicatorDots indicatorDots, PinLockView pinLockView) {
        this.rootView = rootView;
        this.indicatorDots = indicatorDots;
        this.pinLockView = pinLockView;
    }

    /**
     * Looks up indicator_dots first and pin_lock_view second. If both are missing, only
     * indicator_dots is named in the exception, because the block is left on the first null.
     */
    public static PinLockBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.indicator_dots;
            IndicatorDots indicatorDots = ViewBindings.findChildViewById(rootView, id);
            if (indicatorDots == null) {
                break missingId;
            }

            id = R.id.pin_lock_view;
            PinLockView pinLockView = ViewBindings.findChildViewById(rootView, id);
            if (pinLockView == null) {
                break missingId;
            }

            return new PinLockBinding(rootView, indicatorDots, pinLockView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
