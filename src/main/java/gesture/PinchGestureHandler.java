/*
 * Turns two-finger scale gestures into a value change. ScaleGestureDetector sets scaleDelta and a
 * scaling flag. handleEvent records finger positions while scaling is under way, and transform
 * applies the delta across the given range.
 */
package gesture;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class PinchGestureHandler extends GestureHandler {

    /**
     * Detects two-finger pinch gestures and keeps the latest scale change.
     */
    public PinchGestureHandler(HostView targetView) {
        super(targetView, 2);
        super.setGestureType(GestureType.PINCH);

        this.detector = new ScaleGestureDetector(targetView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaling = true;
                float scale = detector.getScaleFactor();
                // A scale factor of 1.1 gives a delta of 0.2, and a factor of 1.0 gives 0.
                scaleDelta = 2 * (scale - 1);
                return true;
            }
        });
        // Quick scale is turned off so that a one-finger double-tap-and-drag does not count as a
        // pinch.
        this.detector.setQuickScaleEnabled(false);
    }

    private float scaleDelta = 0;

    @Override
    public float transform(float currNormalizedValue, float min, float max) {
        // The delta is a share of the range: a current value of 4 in 0..10 with delta 0.2 gives 6,
        // which clampValue then limits to the range.
        return currNormalizedValue + getScaleDelta() * (max-min);
    }

    private boolean scaling;
    private ScaleGestureDetector detector;

    @Override
    protected boolean handleEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a new first touch clears the flag, so once scaling starts, every later event in
            // that gesture returns true.
            scaling = false;
        }
        this.detector.onTouchEvent(event);

        if(scaling) {
            getPoint(0).x = event.getX(0);
            getPoint(0).y = event.getY(0);

            // The second point is updated only while two pointers are down; otherwise it keeps its
            // last value.
            if(event.getPointerCount() > 1) {
                getPoint(1).x = event.getX(1);
                getPoint(1).y = event.getY(1);
            }

            return true;
        }
        return false;
    }

    protected float getScaleDelta() {
        return scaleDelta;
    }
}
