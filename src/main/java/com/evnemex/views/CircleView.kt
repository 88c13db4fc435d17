/*
 * Draws one white circle sized to the view. setActivated forces a redraw, and onDraw fills the
 * circle or only outlines it according to isActivated.
 */
package com.evnemex.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The selection circle of a grid item: an outlined circle, filled while activated (selected).
 */
class CircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2f * resources.displayMetrics.density
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.style = if (isActivated) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        // Subtracting the stroke keeps its outer half inside the view: a 40-pixel view at density
        // 2 has a 4-pixel stroke and radius 18, reaching 20 from the centre.
        val radius = (minOf(width, height) - paint.strokeWidth) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
