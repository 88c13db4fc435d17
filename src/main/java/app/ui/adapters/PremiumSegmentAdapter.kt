/*
 * Shows each premium purchase option as one segment of a segmented control, with a background that
 * BackgroundUtils builds from a base color, a start color, an end color and corner radii. The
 * adapter only inflates the item layout. Each view holder binds one product: it fills the title,
 * subtitle, trial label and badges, and observes price and trial-length streams for as long as the
 * adapter's lifecycle owner lives. Selection changes arrive through updateSelection and reach
 * applySelection, which either animates the background or sets it directly, then recolors the
 * checkmark, badges and text. bind must run before any non-forced selection change, because it
 * sets the corner radii that every background uses.
 */
package app.ui.adapters

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import com.evnemex.EvneMexApp
import com.evnemex.activities.PremiumActivity
import com.evnemex.photoguard.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import app.vault.CombinedLiveData
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentAdapter
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder
import utils.BackgroundUtils

/**
 * lifecycleOwner scopes every LiveData observer and coroutine that the view holders start while
 * binding prices and trial lengths.
 */
class PremiumSegmentAdapter(
    val lifecycleOwner: LifecycleOwner
) : SegmentAdapter<PremiumActivity.SegmentItemData, PremiumSegmentAdapter.PremiumSegmentViewHolder>() {

    override fun onCreateViewHolder(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup,
        viewType: Int
    ): PremiumSegmentViewHolder {
        // The layout is inflated without a parent, so the item view is not attached here.
        return PremiumSegmentViewHolder(layoutInflater.inflate(R.layout.premium_segment_item_2, null))
    }

    inner class PremiumSegmentViewHolder(sectionView: View) : SegmentViewHolder<PremiumActivity.SegmentItemData>(sectionView) {

        private val rootLayout: View = sectionView.findViewById(R.id.root_layout)
        private val titleView: TextView = sectionView.findViewById(R.id.item_segment_tv)
        private val subtitleView: TextView = sectionView.findViewById(R.id.item_segment_under_tv)
        private val freeTrialView: TextView = sectionView.findViewById(R.id.item_segment_free_trial_text)
        private val discountBadge: View = sectionView.findViewById(R.id.discountBadgeTxt)
        private val mostPopularLayout: View = sectionView.findViewById(R.id.most_popular_layout)
        private val checkmarkView: ImageView = sectionView.findViewById(R.id.checkmark_selection_img)

        init {
            // The listener goes on rootLayout, the same view whose background the holder replaces.
            rootLayout.setOnTouchListener(::onTouch)
        }

        /**
         * Runs on every animation frame and rebuilds the whole drawable. The start color follows
         * the current selection state, and only the end color takes the animated value.
         */
        private val animatorListener = ValueAnimator.AnimatorUpdateListener { animator ->
            val colorValue = animator.animatedValue as Int
            val startColor = if (isSelected()) selectedStartColor() else unselectedStartColor()
            val drawable = BackgroundUtils.getBackground(backgroundColor(), startColor, colorValue, radius)
            setBackgroundDrawable(drawable)
        }

        private var animator: ValueAnimator? = null

        /**
         * Ends any running animation first. end() still delivers its final frame to the old
         * listener before that listener is removed, so the previous animation settles at its last
         * color before the new one starts.
         */
        private fun animateBackground(selected: Boolean) {
            animator?.let {
                it.end()
                it.removeUpdateListener(animatorListener)
            }

            // A selected item animates from the pressed color to the selected end color. An
            // unselected item animates from the selected end color to the unselected end color.
            animator = BackgroundUtils.colorAnimator(if (selected) pressedColor() else selectedEndColor(),
                if (selected) selectedEndColor() else unselectedEndColor()).also {
                it.addUpdateListener(animatorListener)
                it.duration = animationDuration()
                it.start()
            }
        }

        /**
         * Keeps the item's resting start color and only swaps the end color for the pressed color.
         */
        private fun buildPressedBackground(): Drawable {
            return BackgroundUtils.getBackground(backgroundColor(),
                if (isSelected()) selectedStartColor() else unselectedStartColor(),
                pressedColor(), radius)
        }

        private fun buildSelectedBackground(): Drawable {
            return BackgroundUtils.getBackground(backgroundColor(),
                selectedStartColor(), selectedEndColor(), radius)
        }

        private fun buildUnselectedBackground(): Drawable {
            return BackgroundUtils.getBackground(backgroundColor(),
                unselectedStartColor(), unselectedEndColor(), radius)
        }

        /**
         * A missing background means this view has never been styled, so applySelection sets it at
         * once instead of animating.
         */
        private fun hasBackground() = rootLayout.background != null

        /**
         * Assigned in bind and read by every background builder. Building a background before bind
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var radius: FloatArray
        /**
         * Filled once per bind from getLocationOnScreen and read when a touch ends.
         */
        private lateinit var windowLocation: IntArray

        private fun captureWindowLocation() {
            windowLocation = IntArray(2)
            itemView.getLocationOnScreen(windowLocation)
        }

        private fun onTouch(view: View, event: MotionEvent): Boolean {
            // A selected item keeps its look while touched, so its events pass through untouched.
            if (isSelected()) return false
            if (event.action == MotionEvent.ACTION_DOWN) {
                setBackgroundDrawable(buildPressedBackground())
            } else if (event.action == MotionEvent.ACTION_UP
                || event.action == MotionEvent.ACTION_CANCEL
                || event.action == MotionEvent.ACTION_POINTER_UP
                || event.action == MotionEvent.ACTION_OUTSIDE
            ) {
                val x = event.x
                val y = event.y
                // Restore the resting background only when the touch ended outside the item
                if (BackgroundUtils.isInside(x, y, windowLocation[0].toFloat(), windowLocation[1],
                        itemView.measuredWidth, itemView.measuredHeight)
                ) {
                    // nothing to do
                } else {
                    // Here the item is known to be unselected because of the early return, so this
                    // always restores the unselected background.
                    setBackgroundDrawable(if (isSelected()) buildSelectedBackground() else buildUnselectedBackground())
                }
            }
            // Returning false never consumes the event, so the view's own touch handling still
            // runs.
            return false
        }

        private fun setBackgroundDrawable(drawable: Drawable) {
            rootLayout.background = drawable
        }

        private fun applySelection(selected: Boolean, force: Boolean) {
            // A forced update changes no visuals at all. Only the superclass call in
            // updateSelection sees it.
            if (force) return
            if (hasBackground()) {
                animateBackground(selected)
            } else {
                setBackgroundDrawable(if (selected) buildSelectedBackground() else buildUnselectedBackground())
            }
            // Both branches set the same three badge backgrounds and the checkmark, so every call
            // leaves the decorations matching the selection.
            if (selected) {
                checkmarkView.setImageResource(R.drawable.radio_button_checked_24px)
                checkmarkView.setColorFilter(ContextCompat.getColor(EvneMexApp.requireInstance(), R.color.premium_theme_color))
                mostPopularLayout.setBackgroundResource(R.drawable.bg_most_popular_selected)
                freeTrialView.setBackgroundResource(R.drawable.bg_rounded_free_trial_active)
                discountBadge.setBackgroundResource(R.drawable.bg_discounted_txt_selected)
            } else {
                checkmarkView.setImageResource(R.drawable.radio_button_unchecked_24px)
                checkmarkView.setColorFilter(Color.WHITE)
                mostPopularLayout.setBackgroundResource(R.drawable.bg_most_popular_unselected)
                freeTrialView.setBackgroundResource(R.drawable.bg_rounded_free_trial_unselected)
                discountBadge.setBackgroundResource(R.drawable.bg_discounted_txt_deselected)
            }
            titleView.setTextColor(if (selected) selectedTextColor() else unselectedTextColor())
            subtitleView.setTextColor(if (selected) selectedTextColor() else unselectedTextColor())
        }

        /**
         * The superclass state is updated before restyling, so the isSelected() checks in the
         * listeners see the new value.
         */
        override fun updateSelection(selected: Boolean, force: Boolean) {
            super.updateSelection(selected, force)
            applySelection(selected, force)
        }

        override fun bind(item: PremiumActivity.SegmentItemData) {
            captureWindowLocation()
            // Uniform padding that both product branches below overwrite with a halved bottom
            // padding.
            titleView.setPadding(horizontalPadding(), verticalPadding(), horizontalPadding(), verticalPadding())

            // Compact segments take their radii from the stroke and corner values only. Other
            // segments also use the outer, middle and inner radii.
            radius = if (isCompact()) {
                BackgroundUtils.compactCornerRadii(strokeWidth(), strokeGap(), cornerRadius(), cornerRadiusInner())
            } else {
                BackgroundUtils.cornerRadii(radiusOuter(), radiusMiddle(), radiusInner(), strokeWidth(), strokeGap(), cornerRadius(), cornerRadiusInner())
            }

            // Each bind starts the item in the unselected look. If the view already has a
            // background, for example when it is bound again, the change is animated.
            applySelection(false, false)
            if (typeface() != null) titleView.typeface = typeface()

            // Any type other than "subs" is shown as the lifetime option.
            if (item.productDetails.type == "subs") {
                titleView.setText(R.string.monthly)
                mostPopularLayout.visibility = View.VISIBLE
                subtitleView.visibility = View.VISIBLE
                discountBadge.visibility = View.VISIBLE

                // The format string receives the previous price first and the current description
                // price second.
                val details = CombinedLiveData.combineSources(item.productDetails.descriptionFlow,
                    item.prevPrice) { priceStr, prevPriceStr ->
                    titleView.context.resources.getString(R.string.pay_month_after_trial, prevPriceStr, priceStr)
                }
                details.observe(lifecycleOwner) {
                    subtitleView.text = Html.fromHtml(it)
                }

                item.productDetails.quantityFlow.observe(lifecycleOwner) {
                    // A trial length of null or 0 hides the label. For example, 7 gives the
                    // one-week text and 3 fills the days format with 3.
                    if (it == null || it == 0) {
                        freeTrialView.visibility = View.GONE
                    } else {
                        freeTrialView.visibility = View.VISIBLE
                        if (it == 7) {
                            freeTrialView.text = subtitleView.context.resources.getString(R.string._1_week_free_trial)
                        } else {
                            freeTrialView.text = subtitleView.context.resources.getString(R.string._days_free_trial, it)
                        }
                    }
                }

                // With verticalPadding() at 16, the title gets 16 on top and 8 below, and the
                // subtitle gets 0 on top and 16 below, so the two lines sit close together.
                titleView.setPadding(horizontalPadding(), verticalPadding(), horizontalPadding(),
                    verticalPadding() / 2)
                subtitleView.setPadding(horizontalPadding(), 0, horizontalPadding(), verticalPadding())
            } else {
                titleView.setText(R.string.lifetime)

                // Only the price is formatted, but combine emits only after both flows have
                // produced a value, so the subtitle stays unset until prevPrice emits as well.
                val flow = combine(
                    item.productDetails.descriptionFlow.asFlow(),
                    item.prevPrice.asFlow()
                ) { priceStr, prevPriceStr ->
                    titleView.context.resources.getString(R.string.pay_lifetime_premium, priceStr)
                }

                // collectLatest keeps running in the owner's lifecycleScope until that scope is
                // cancelled.
                lifecycleOwner.lifecycleScope.launch {
                    flow.collectLatest {
                        subtitleView.text = Html.fromHtml(it)
                    }
                }
                discountBadge.visibility = View.GONE
                subtitleView.visibility = View.VISIBLE

                titleView.setPadding(horizontalPadding(), verticalPadding(), horizontalPadding(),
                    verticalPadding() / 2)
                subtitleView.setPadding(horizontalPadding(), 0, horizontalPadding(), verticalPadding())
            }

            // The cast needs rootLayout's parent to supply MarginLayoutParams. Any other kind of
            // params throws ClassCastException.
            rootLayout.layoutParams.apply {
                (this as ViewGroup.MarginLayoutParams).setMargins(
                    horizontalMargin(),
                    verticalMargin(),
                    horizontalMargin(),
                    verticalMargin()
                )
            }
        }

    }

}
