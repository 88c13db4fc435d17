/*
 * Shows a premium upgrade screen that swaps between a purchase panel and a confirmation panel with
 * a confetti burst. onCreate binds the views, starts an auto-advancing feature carousel and
 * observes eligibility from the billing view model. Each eligibility emission toggles the panels;
 * when the value is false it also rebuilds two purchase segments. Selecting a segment fills the
 * button texts from that product's flows, and tapping the button logs an analytics event and
 * launches the purchase for the selected index. The carousel depends on one coroutine job field
 * that is cancelled and replaced whenever the user drags the pager.
 */
package com.evnemex.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.lock.BaseLockActivity
import app.ui.adapters.PremiumFeatureAdapter
import app.ui.adapters.PremiumSegmentAdapter
import billing.BillingViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import utils.PageTransformer
import app.livedata.observeValue
import utils.setCurrentItemAnimated
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder

class PremiumActivity : BaseLockActivity() {

    private val viewModel: BillingViewModel by viewModels { BillingViewModel.BillingViewModelFactory() }
    private lateinit var segmentedControl: SegmentedControl<SegmentItemData>
    private lateinit var viewKonfetti: KonfettiView
    private lateinit var notPremiumLayout: View
    private lateinit var nonPremiumGroup: View
    private lateinit var premiumLayout: View
    private lateinit var premiumClickArea: View
    private lateinit var premiumTxtFirst: TextView
    private lateinit var premiumTxtSecond: TextView
    private lateinit var viewPager: ViewPager2
    /**
     * Assigned in onCreate before any drag can reach the page callback, because the user cannot
     * drag until the layout is shown.
     */
    private lateinit var fakeDragJob: Job
    private var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Pairs the product state a segment buys with a title LiveData observed for a different
     * product id, as built in onCreate.
     */
    data class SegmentItemData(
        val productDetails: BillingViewModel.SkuStateHolder, val prevPrice: LiveData<String>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences: SharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val lockType = sharedPreferences.getInt("lock_type", -1)
        // A stored lock type with no encryption key makes onCreate run only the base class setup,
        // with null state so no view state is restored. The layout is never inflated, so every
        // lateinit view below stays unset on this path.
        if (lockType != -1 && EvneMexApp.requireInstance().getEncryptionKey(false) == null) {
            super.onCreate(null /* Activity null state means it doesn't remember any view state */)
            return
        }
        super.onCreate(savedInstanceState)

        val preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        // The preference defaults to false, so FLAG_SECURE, which blocks screenshots and
        // recent-apps previews, applies unless the user enabled screenshots.
        if (!preferences.getBoolean("allow_screenshots_pref", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_premium)
        segmentedControl = findViewById(R.id.segmented_control)
        notPremiumLayout = findViewById(R.id.not_premium_layout)
        nonPremiumGroup = findViewById(R.id.non_premium_group)
        premiumLayout = findViewById(R.id.premium_layout)
        viewKonfetti = findViewById(R.id.viewKonfetti)
        premiumClickArea = findViewById(R.id.get_premium_layout)
        premiumTxtFirst = findViewById(R.id.get_premium_txt_first)
        premiumTxtSecond = findViewById(R.id.get_premium_txt_second)
        viewPager = findViewById(R.id.premiumFeaturesViewPager)
        findViewById<ImageView>(R.id.backNavigationBtn).setOnClickListener(::onBackClicked)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // Keeps up to 10 pages on each side of the current one built, so carousel pages are not
        // recreated while cycling.
        viewPager.offscreenPageLimit = 10
        viewPager.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // A manual drag restarts the 6-second countdown, so the auto-advance waits a full
                // interval after the user's last interaction.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    fakeDragJob.cancel()
                    fakeDragJob = createFakeDragJob()
                }
            }
        })
        viewPager.setPageTransformer(PageTransformer())
        viewPager.adapter = PremiumFeatureAdapter()
        fakeDragJob = createFakeDragJob()

        // Segment order matters: index 0 is the monthly subscription and index 1 the lifetime
        // in-app product, which onPurchaseClicked relies on.
        viewModel.observePremiumEligibility().observe(this) { isPremiumEligible ->
            updatePremiumViews(isPremiumEligible)
            if (isPremiumEligible.not()) {
                val featuresList = arrayListOf(
                    SegmentItemData(viewModel.createSkuState("monthly_photoguard_1usd", "subs"), viewModel.observeTitle("monthly_photoguard_3usd")),
                    SegmentItemData(viewModel.createSkuState("photoguard_lifetime_premium_40usd", "inapp"), viewModel.observeTitle("photoguard_lifetime_premium_80usd"))
                )
                updateSegments(featuresList)
            }
        }

    }

    // Advances the feature pager every 6 seconds, wrapping back to the first page
    private fun createFakeDragJob() = lifecycleScope.launch {
        delay(6000)
        // Wraps at the last page: with 5 pages and current item 4, 4 + 1 equals 5, so it animates
        // to page 0. With no adapter the check yields null rather than true, so the else branch
        // runs.
        if ((viewPager.adapter?.let { (viewPager.currentItem + 1) == it.itemCount }) == true) {
            viewPager.setCurrentItemAnimated(0, 1000L)
        } else {
            viewPager.setCurrentItemAnimated(viewPager.currentItem + 1, 1000L)
        }
    }

    private fun updateSegments(segmentItemDataList: List<SegmentItemData>) {
        // Segments are removed and re-added on each rebuild. The listener is registered before
        // setSelectedSegment(0), so the first selection can fill the button texts.
        segmentedControl.setAdapter(PremiumSegmentAdapter(this@PremiumActivity))
        segmentedControl.removeAllSegments()
        segmentedControl.addSegments(segmentItemDataList)
        segmentedControl.addOnSegmentSelectListener { holder, isSelected, isReselected -> onSegmentSelected(holder, isSelected, isReselected) }
        segmentedControl.setSelectedSegment(0)
        // The click handler captures this list, so purchases map to the same products the segments
        // display.
        premiumClickArea.setOnClickListener { onPurchaseClicked(segmentItemDataList, it) }
    }

    private fun onSegmentSelected(holder: SegmentViewHolder<SegmentItemData>, isSelected: Boolean, isReselected: Boolean) {
        val firstTrial = holder.segmentData
        // Subscriptions wait for quantityFlow before setting the texts. Other products show
        // lifetime wording with the current value of descriptionFlow, which may still be null if
        // it has not loaded.
        if (firstTrial.productDetails.type == "subs") {
            holder.segmentData.productDetails.quantityFlow.observeValue(this@PremiumActivity) { onPriceLoaded(holder, it) }
        } else {
            premiumTxtFirst.text = getString(R.string.get_lifetime_premium)
            premiumTxtSecond.text = getString(R.string._amount_one_time_payment, firstTrial.productDetails.descriptionFlow.value)
        }
    }

    private fun onPriceLoaded(holder: SegmentViewHolder<SegmentItemData>, quantity: Int?) {
        // A null or zero quantity uses plain monthly wording and hides the second line. 7 uses the
        // week wording; any other value, such as 3, is formatted into the days string. The second
        // line's text is still set in every case.
        if (quantity == null || quantity == 0) {
            // If there is no free trial, update the button text
            premiumTxtFirst.text = resources.getString(R.string.get_monthly_premium)
            premiumTxtSecond.visibility = View.GONE
        } else if (quantity == 7) {
            premiumTxtFirst.text = resources.getString(R.string.try_free_trial_week_btn)
        } else {
            premiumTxtFirst.text = resources.getString(R.string.try_free_trial_days_btn, quantity)
        }
        premiumTxtSecond.text = getString(R.string.then_amount_month, holder.segmentData.productDetails.descriptionFlow.value)
    }

    private fun onPurchaseClicked(segmentItemDataList: List<SegmentItemData>, it: View) {
        val analyticsBundle = Bundle()
        // The selected position is logged as "option" before the purchase starts.
        analyticsBundle.putInt("option", segmentedControl.lastSelectedAbsolutePosition)
        FirebaseAnalytics.getInstance(this).logEvent("go_premium_btn", analyticsBundle)
        // Position 0 buys the first product; any other position buys the second.
        if (segmentedControl.lastSelectedAbsolutePosition == 0) {
            viewModel.launchPurchase(this, segmentItemDataList[0].productDetails.sku)
        } else {
            viewModel.launchPurchase(this, segmentItemDataList[1].productDetails.sku)
        }
    }

    private fun updatePremiumViews(isUpdate: Boolean) {
        // The purchase panel shows when the app reports isUnlocked or eligibility is false. Only
        // eligible and not unlocked switches to the premium panel and the confetti.
        if (EvneMexApp.requireInstance().isUnlocked || isUpdate.not()) {
            notPremiumLayout.visibility = View.VISIBLE
            nonPremiumGroup.visibility = View.VISIBLE
            premiumLayout.visibility = View.GONE
        } else {
            notPremiumLayout.visibility = View.GONE
            nonPremiumGroup.visibility = View.GONE
            premiumLayout.visibility = View.VISIBLE
            viewKonfetti.build()
                .addColors(ContextCompat.getColor(this, R.color.lt_yellow), ContextCompat.getColor(this, R.color.lt_orange), ContextCompat.getColor(this, R.color.lt_pink), ContextCompat.getColor(this, R.color.dk_cyan), ContextCompat.getColor(this, R.color.dk_green),)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 8f)
                .setFadeOutEnabled(true)
                .setTimeToLive(4000)
                .addShapes(Shape.Square, Shape.Circle)
                .addSizes(Size(12, 5f))
                .setPosition(viewKonfetti.x + viewKonfetti.width / 2f, viewKonfetti.y + viewKonfetti.height / 3f)
                .burst(100)
        }
    }

    /**
     * The toolbar back button goes through the same back handling as the system back key.
     */
    private fun onBackClicked(v: View) {
        onBackPressed()
    }
}
