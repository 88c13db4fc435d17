package utils

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

/**
 * Drawing helpers for the premium segments (PremiumSegmentAdapter): rounded gradient backgrounds,
 * a colour animator and the corner radii of a segment.
 */
object BackgroundUtils {

    /** A rounded background of bgColor with a left-to-right gradient from startColor to endColor on it. */
    fun getBackground(bgColor: Int, startColor: Int, endColor: Int, radii: FloatArray): Drawable {
        val background = GradientDrawable().apply {
            setColor(bgColor)
            cornerRadii = radii
        }
        val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(startColor, endColor)).apply {
            cornerRadii = radii
        }
        return LayerDrawable(arrayOf<Drawable>(background, gradient))
    }

    fun colorAnimator(from: Int, to: Int): ValueAnimator {
        return ValueAnimator.ofObject(ArgbEvaluator(), from, to)
    }

    fun isInside(x: Float, y: Float, left: Float, top: Int, w: Int, h: Int): Boolean {
        return x >= left && x <= left + w && y >= top && y <= top + h
    }

    /** The same radius on all four corners, less the stroke and its gap. */
    fun compactCornerRadii(strokeWidth: Float, strokeGap: Float, cornerRadius: Float, cornerRadiusInner: Float): FloatArray {
        val r = maxOf(cornerRadiusInner, cornerRadius - strokeWidth - strokeGap)
        return FloatArray(8) { r }
    }

    /** Outer corners take the outer radius, inner ones the smaller of the given radii. */
    fun cornerRadii(
        radiusOuter: Float, radiusMiddle: Float, radiusInner: Float,
        strokeWidth: Float, strokeGap: Float, cornerRadius: Float, cornerRadiusInner: Float
    ): FloatArray {
        val outer = maxOf(radiusOuter, cornerRadius) - strokeWidth - strokeGap
        val inner = minOf(radiusMiddle, radiusInner, cornerRadiusInner)
        return floatArrayOf(outer, outer, inner, inner, inner, inner, outer, outer)
    }
}
