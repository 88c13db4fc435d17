/*
 * Scroller whose five-argument startScroll multiplies the requested duration by an adjustable
 * factor (6.0 by default) and truncates the result to Int, so a 250 ms scroll becomes 1500 ms.
 */
package com.evnemex.views

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollDurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
    private var durationFactor = 6.0

    fun setDurationFactor(factor: Double) {
        durationFactor = factor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, (duration * durationFactor).toInt())
    }
}
