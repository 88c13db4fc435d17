/*
 * Detects single taps and long presses with GestureDetector and records where the touch happened.
 * The detector callbacks set a flag and the gesture type, and handleEvent copies the current
 * event's position into the single point.
 */
package gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureHandler extends GestureHandler {

    public TapGestureHandler(HostView myGestureView) {
        super(myGestureView, 1);
        this.detector = new GestureDetector(myGestureView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                tapped = true;
                // The gesture type is set only here and in onSingleTapUp, so getGestureType
                // returns null until the first detection.
                setGestureType(GestureType.LONG_TAP);

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tapped = true;
                setGestureType(GestureType.TAP);
                return true;
            }
        });
        // A long press is delivered from the detector's timer rather than during a handled event,
        // so the flag is seen on the next event passed in, and that event's position is the one
        // stored.
        this.detector.setIsLongpressEnabled(true);
    }

    @Override
    public float transform(float currNormalizedValue, float min, float max) {
        // Taps carry no value, so transform always returns 0.
        return 0;
    }

    private boolean tapped;
    private GestureDetector detector;

    @Override
    protected boolean handleEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // The flag is cleared on each new first touch so that an earlier tap is not reported
            // again.
            tapped = false;
        }
        this.detector.onTouchEvent(event);

        if(tapped) {
            getPoint(0).x = event.getX();
            getPoint(0).y = event.getY();
            return true;
        }

        return false;
    }
}
