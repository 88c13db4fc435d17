/*
 * Builds its content in code: a centred vertical column of two white TextViews fills the frame,
 * the second hidden until setSubTextVisibility shows it. mainText and subText read and write those
 * views directly, and startPulse runs a view animation on the whole frame.
 */
package com.evnemex.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The paywall's purchase button (PaywallActivity): a main line and an optional second line, and a
 * slow pulse that draws the eye to it.
 */
class PulseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val mainTextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER
    }
    private val subTextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 12f
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    init {
        // Made clickable and focusable itself, so taps on the text column are handled by this
        // view's click listener.
        isClickable = true
        isFocusable = true
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(mainTextView)
            addView(subTextView)
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    var mainText: CharSequence
        get() = mainTextView.text
        set(value) {
            mainTextView.text = value
        }

    var subText: CharSequence
        get() = subTextView.text
        set(value) {
            subTextView.text = value
        }

    fun setSubTextVisibility(visibility: Int) {
        subTextView.visibility = visibility
    }

    /** Grows and shrinks the button by 4% for ever, until the view is detached. */
    fun startPulse() {
        // Scales about the centre from 1 to 1.04 and back, 800 ms each way. A view animation only
        // changes drawing, so layout and touch area keep their size, and a second call replaces
        // the running pulse.
        val pulse = ScaleAnimation(
            1f, 1.04f, 1f, 1.04f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 800
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        startAnimation(pulse)
    }
}
