package gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Base for gesture handlers; events reach handleEvent only while the handler is enabled.
 */
public abstract class GestureHandler {

    public interface HostView {
        Context getContext();
        int getWidth();
        int getHeight();
    }

    /**
     * @param target view the gesture is attached to; its context is used by the detectors
     * @param pointNumber number of points reported by the gesture
     */
    GestureHandler(HostView target, int pointNumber) {
        // Every slot is filled here, so getPoint never returns null below pointNumber; subclasses
        // update x and y in place.
        this.points = new PointF[pointNumber];
        for(int i = 0; i < pointNumber; i++) {
            points[i] = new PointF(0, 0);
        }
        this.type = target;
    }

    GestureType gestureType;
    /**
     * Computes the new value from the current value and the allowed range.
     */
    protected abstract float transform(float currNormalizedValue, float min, float max);

    /**
     * Snap tolerance is half of one fiftieth of the range: range 0 to 1 gives 0.01, so 0.505 with
     * value 0.5 returns 0.5.
     */
    private static float clampWithSnap(float value, float minReturned, float maxReturned, float normalizedValue) {
        if (normalizedValue < minReturned) {
            normalizedValue = minReturned;
        }
        if (normalizedValue > maxReturned) {
            normalizedValue = maxReturned;
        }
        float totalNormalizedRange = maxReturned - minReturned;
        float snapStrength = 50f;

        float targetTolerance = totalNormalizedRange / snapStrength / 2;
        if (normalizedValue >= value - targetTolerance && normalizedValue <= value + targetTolerance) {
            normalizedValue = value;
        }
        return normalizedValue;
    }

    /**
     * Transforms the value, clamps the result between min and max and snaps it back onto the
     * given value when the result lies within a small tolerance of it.
     */
    public final float clampValue(float value, float min, float max) {
        return clampWithSnap(value, min, max,transform(value, min, max));
    }

    public final GestureType getGestureType() {
        return this.gestureType;
    }

    protected final PointF getPoint(int index) {
        return points[index];
    }


    /**
     * enabled starts false, so every event is refused until setEnabled(true) is called.
     */
    public final boolean dispatchEvent(MotionEvent event) {
        if(enabled) {
            return handleEvent(event);
        } else {
            return false;
        }
    }

    /**
     * Points reported by the gesture, e.g. one per finger for a pinch.
     */
    private PointF points[];

    private HostView type;

    /**
     * Feeds the motion event to the underlying gesture detector.
     * Returns true when the gesture was detected.
     */
    protected abstract boolean handleEvent(MotionEvent event);

    private boolean enabled;

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    protected final void setGestureType(GestureType gestureType) {
        this.gestureType = gestureType;
    }


    /**
     * Returns the live array, not a copy; callers see later updates.
     */
    public final PointF[] getPoints() {
        return this.points;
    }
}
