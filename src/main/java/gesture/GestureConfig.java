/*
 * Reads five gesture behaviours from styled attributes as raw integers, and converts each one to a
 * GestureTrigger when its getter is called.
 */
package gesture;

import android.content.res.TypedArray;

import attrs.GestureAttrs;

public class GestureConfig {
    private int pinchBehavior;
    private int tapBehavior;
    private int longTapBehavior;
    private int scrollVerticalBehavior;
    private int scrollHorizontalBehavior;

    /**
     * Any attribute missing from the array falls back to the value of the matching DEFAULT_
     * trigger, so an empty array yields the five defaults; the TypedArray is not recycled here.
     */
    public GestureConfig(TypedArray customAttrs) {
        pinchBehavior = customAttrs.getInteger(GestureAttrs.PINCH_BEHAVIOR, GestureTrigger.DEFAULT_PINCH.getValue());
        tapBehavior = customAttrs.getInteger(GestureAttrs.TAP_BEHAVIOR,GestureTrigger.DEFAULT_TAP.getValue());
        longTapBehavior =customAttrs.getInteger(GestureAttrs.LONG_TAP_BEHAVIOR, GestureTrigger.DEFAULT_LONG_TAP.getValue());
        scrollHorizontalBehavior = customAttrs.getInteger(GestureAttrs.SCROLL_HORIZONTAL_BEHAVIOR, GestureTrigger.DEFAULT_SCROLL_HORIZONTAL.getValue());
        scrollVerticalBehavior = customAttrs.getInteger(GestureAttrs.SCROLL_VERTICAL_BEHAVIOR, GestureTrigger.DEFAULT_SCROLL_VERTICAL.getValue());
    }

    /**
     * Conversion happens on every getter call, not at construction; whatever fromValue returns for
     * an integer is exactly what the getters return.
     */
    private GestureTrigger toTrigger(int i) {
        return GestureTrigger.fromValue(i);
    }

    public GestureTrigger getScrollHorizontalBehavior() {
        return toTrigger(scrollHorizontalBehavior);
    }
    public GestureTrigger getTapBehavior() {
        return toTrigger(tapBehavior);
    }
    public GestureTrigger getLongTapBehavior() {
        return toTrigger(longTapBehavior);
    }
    public GestureTrigger getPinchBehavior() {
        return toTrigger(pinchBehavior);
    }
    public GestureTrigger getScrollVerticalBehavior() {
        return toTrigger(scrollVerticalBehavior);
    }
}
