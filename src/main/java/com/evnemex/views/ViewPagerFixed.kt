/*
 * ViewPager that, during construction, uses reflection to replace its private scroller with a
 * ScrollDurationScroller built on ViewPager's own interpolator, so setScrollDurationFactor can
 * rescale page animations. Both touch handlers turn an IllegalArgumentException into an event that
 * is not handled.
 */
package com.evnemex.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager

class ViewPagerFixed : ViewPager {

    /**
     * A null context fails here with NullPointerException before the scroller is set up.
     */
    constructor(context: Context?) : super(context!!) {
        initViewPagerScroller()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        initViewPagerScroller()
    }

    private lateinit var mScroller: ScrollDurationScroller

    // Replaces ViewPager's private scroller so the scroll duration can be scaled
    private fun initViewPagerScroller() {
        try {
            val mScrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            mScrollerField.isAccessible = true
            // sInterpolator is static, so it is read with a null receiver.
            val sInterpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            sInterpolatorField.isAccessible = true
            mScroller = ScrollDurationScroller(context, sInterpolatorField.get(null) as Interpolator)
            mScrollerField.set(this, mScroller)
        } catch (e: Exception) { }
    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false after the exception means the event is not intercepted and stays with
        // the children.
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Here false marks the event as not consumed.
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    public fun setScrollDurationFactor(scrollFactor: Double) {
        mScroller.setDurationFactor(scrollFactor)
    }
}
