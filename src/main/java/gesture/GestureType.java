package gesture;

/**
 * This class represents all possible types of gestures that can be detected.
 */
public enum GestureType {
    PINCH(EmissionMode.CONTINUOUS),

    /**
     * Both long tap and tap gestures emit x and y coordinates based on where user has pressed.
     */
    TAP(EmissionMode.ONE_SHOT),
    LONG_TAP(EmissionMode.ONE_SHOT),
    SCROLL_HORIZONTAL(EmissionMode.CONTINUOUS),
    SCROLL_VERTICAL(EmissionMode.CONTINUOUS);

    private EmissionMode detectionMode;
    GestureType(EmissionMode detectionMode) {
        this.detectionMode = detectionMode;
    }

    /**
     * A NONE trigger fits every gesture; any other trigger fits only if its emission mode matches
     * this gesture's.
     */
    public boolean supports(GestureTrigger trigger) {
        return trigger == GestureTrigger.NONE || trigger.getEmissionMode() == detectionMode;
    }
}
