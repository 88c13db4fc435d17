// Stand-in for PinLockView's listener (com.andrognito.pinlockview.PinLockListener), which is not
// served here.
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN reached the set length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted; pinLength is the new length. */
    void onPinChange(int pinLength, String intermediatePin);
}
