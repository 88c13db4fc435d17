/*
 * Animates a ViewPager2 page change over a set duration. An animator's progress in pixels is fed
 * into a fake drag, which begins when the animation starts and ends when it ends.
 */
package utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.viewpager2.widget.ViewPager2

/**
 * Moves to the given page with a fake drag over the given duration (setCurrentItem has no
 * duration of its own).
 */
fun ViewPager2.setCurrentItemAnimated(item: Int, duration: Long) {
    val pages = item - currentItem
    // If there is no page to move or no width yet to measure a drag by, the pager jumps straight
    // to the page.
    if (pages == 0 || width == 0) {
        currentItem = item
        return
    }
    // For example, going from page 1 to page 3 in a 1080 px wide pager drags 2160 px.
    val pxToDrag = width * pages
    val animator = ValueAnimator.ofInt(0, pxToDrag)
    var previous = 0
    animator.addUpdateListener { animation ->
        val value = animation.animatedValue as Int
        // Only the step since the last frame is dragged. It is negative because dragging left
        // moves forward.
        fakeDragBy(-(value - previous).toFloat())
        previous = value
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            beginFakeDrag()
        }

        override fun onAnimationEnd(animation: Animator) {
            endFakeDrag()
        }
    })
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.duration = duration
    animator.start()
}
