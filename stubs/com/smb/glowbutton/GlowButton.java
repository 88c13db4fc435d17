// Stand-in for the GlowButton library (com.smb.glowbutton), which is not served here: a plain
// button that can glow and be switched on and off. Only the members the app calls.
package com.smb.glowbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class GlowButton extends AppCompatButton {
    private static final float GLOW_RADIUS = 12f;

    public GlowButton(Context context) {
        super(context);
    }

    public GlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Lights the button with a glow around its text. */
    public void startGlow() {
        setShadowLayer(GLOW_RADIUS, 0f, 0f, getCurrentTextColor());
    }

    /** Turns the button on: enabled, full strength and glowing. */
    public void enable() {
        setEnabled(true);
        setAlpha(1f);
        startGlow();
    }

    /** Turns the button off: disabled, dimmed and without glow. */
    public void disable() {
        setEnabled(false);
        setAlpha(0.6f);
        setShadowLayer(0f, 0f, 0f, 0);
    }
}
