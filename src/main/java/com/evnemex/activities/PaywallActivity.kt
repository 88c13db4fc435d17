/*
 * Runs a dark-themed subscription paywall: it loads the current RevenueCat offering, shows a plan
 * row for each weekly, monthly, annual or lifetime package found, and buys the selected one.
 * Offerings arrive asynchronously through fetchOfferings into bindOfferings, which fills the four
 * package fields, pre-selects a plan and may add a savings badge. The selected plan row is stored
 * in selectedLayout, which selectLayout keeps in step with the row highlight and the purchase
 * button text. A purchase logs a Firebase purchase event and closes the screen only when the
 * "premium" entitlement comes back active.
 */
package com.evnemex.activities

import billing.PeriodUtils

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.R
import com.evnemex.views.PulseButton
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.purchaseWith

import java.util.Comparator

class PaywallActivity : AppCompatActivity() {

    /**
     * The plan row currently highlighted, or null until a plan is chosen or pre-selected; its view
     * id is what maps back to a package.
     */
    private var selectedLayout: LinearLayout? = null
    /**
     * Assigned in onCreate before the purchase button gets its listener, so purchase can rely on
     * it being set.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces night resources for this activity only, and is set before super.onCreate so the
        // delegate applies it as the activity is created.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        // edge to edge: the content draws under the system bars (the insets listener below pads it)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_paywall)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val btnX = findViewById<ImageView>(R.id.btn_x)
        // Extra 8dp gap below the status bar for the close button, converted from dp to pixels for
        // the current screen density.
        val topMarginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
        ).toInt()
        val content = findViewById<View>(R.id.main_content)
        // Each insets pass recomputes the margin from scratch (system bar top plus 8dp) rather
        // than adding to it, so repeated dispatches don't make the button drift down.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (btnX.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = systemBars.top + topMarginPx
                btnX.layoutParams = this
            }
            // Bottom padding keeps the content above the navigation bar; the insets are returned
            // unconsumed so child views still receive them.
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        btnX.setOnClickListener { finish() }

        val tvDisclaimer = findViewById<TextView>(R.id.tv_purchase_disclaimer)
        val acceptPolicyLabel = getString(R.string.payment_accept_policy)
        val termsLabel = getString(R.string.terms_and_conditions)
        val fullText = "$acceptPolicyLabel $termsLabel"

        val spannableString = SpannableString(fullText)

        val termsClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@PaywallActivity, TermsActivity::class.java)
                startActivity(intent)
            }

            // Drops the underline and reuses the disclaimer's own text color, so the link looks
            // like the rest of the sentence while staying clickable.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = tvDisclaimer.currentTextColor
            }
        }

        // Calculate start index after first label + space
        val termsStartIndex = acceptPolicyLabel.length + 1
        // The +1 in the start index skips the single space joining the two labels; for an
        // 8-character first label and a 5-character terms label, the span covers indices 9 to 14.
        val termsEndIndex = termsStartIndex + termsLabel.length

        spannableString.setSpan(
            termsClickableSpan,
            termsStartIndex,
            termsEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        tvDisclaimer.text = spannableString
        // Without LinkMovementMethod, taps are not routed to the ClickableSpan and the terms
        // screen never opens.
        tvDisclaimer.movementMethod = LinkMovementMethod.getInstance()

        // Both callbacks may run after onCreate returns; until onSuccess fires, no package field
        // is set and the purchase button only shows the toast.
        fetchOfferings(
            onSuccess = { packages, metadata ->
                bindOfferings(packages, metadata)
            },
            onError = { error ->
                Log.e("RevenueCat", "Error fetching offerings: ${error.message}")
            }
        )

        val btnPurchase = findViewById<PulseButton>(R.id.btn_purchase)

        btnPurchase.startPulse()
        btnPurchase.setOnClickListener {

            // The row's view id is the only link from the UI back to a package, so this mapping
            // must match the ids used in bindOfferings and selectLayout.
            val selectedPackage = when (selectedLayout?.id) {
                R.id.plan_weekly -> weeklyPackage
                R.id.plan_monthly -> monthlyPackage
                R.id.plan_yearly -> annualPackage
                R.id.plan_lifetime -> lifetimePackage
                else -> null
            }

            if (selectedPackage != null) {
                purchase(
                    selectedPackage,
                    onSuccess = ::onUpgradeSuccess,
                    onFailure = ::showPurchaseError
                )
            } else {
                Toast.makeText(this, "No package selected!", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * All four stay null until bindOfferings runs, and stay null for any package type the current
     * offering lacks.
     */
    private var weeklyPackage: Package? = null
    private var monthlyPackage: Package? = null
    private var annualPackage: Package? = null
    private var lifetimePackage: Package? = null

    /**
     * For each package type, only the first matching package is used, so duplicate types in the
     * offering are ignored.
     */
    private fun bindOfferings(packages: List<Package>, metadata: Map<String, Any>) {
        weeklyPackage = packages.firstOrNull { it.packageType == PackageType.WEEKLY }
        monthlyPackage = packages.firstOrNull { it.packageType == PackageType.MONTHLY }
        annualPackage = packages.firstOrNull { it.packageType == PackageType.ANNUAL }
        lifetimePackage = packages.firstOrNull { it.packageType == PackageType.LIFETIME }

        // Each found package makes its row visible and clickable and sets its price text; rows for
        // missing types are left as the layout defines them.
        weeklyPackage?.let { pkg ->
            findViewById<TextView>(R.id.tv_weekly_price).text = pkg.product.price.formatted
            findViewById<LinearLayout>(R.id.plan_weekly).apply {
                visibility = View.VISIBLE
                setOnClickListener { selectWeekly(it as LinearLayout) }
            }
            updateTrialBadge(
                R.id.tv_trial_badge_weekly,
                pkg.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod
            )
        }
        monthlyPackage?.let { pkg ->
            findViewById<TextView>(R.id.tv_monthly_price).text = pkg.product.price.formatted
            findViewById<LinearLayout>(R.id.plan_monthly).apply {
                visibility = View.VISIBLE
                setOnClickListener { selectMonthly(it as LinearLayout) }
            }
            updateTrialBadge(
                R.id.tv_trial_badge_monthly,
                pkg.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod
            )
        }
        annualPackage?.let { pkg ->
            findViewById<TextView>(R.id.tv_yearly_price).text = pkg.product.price.formatted
            findViewById<LinearLayout>(R.id.plan_yearly).apply {
                visibility = View.VISIBLE
                setOnClickListener { selectAnnual(it as LinearLayout) }
            }
            updateTrialBadge(
                R.id.tv_trial_badge_yearly,
                pkg.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod
            )
        }
        // Lifetime packages get no trial badge, unlike the three subscription rows.
        lifetimePackage?.let { pkg ->
            findViewById<TextView>(R.id.tv_lifetime_price).text = pkg.product.price.formatted
            findViewById<LinearLayout>(R.id.plan_lifetime).apply {
                visibility = View.VISIBLE
                setOnClickListener { selectLifetime(it as LinearLayout) }
            }
        }

        // Pre-select plan based on default package type from offerings metadata
        val defaultPackageType = resolvePackageType(metadata)
        // Maps the resolved type to its row; null only when no package of any of the four types
        // was found.
        val defaultLayout = when (defaultPackageType) {
            PackageType.WEEKLY -> findViewById<LinearLayout>(R.id.plan_weekly)
            PackageType.MONTHLY -> findViewById<LinearLayout>(R.id.plan_monthly)
            PackageType.ANNUAL -> findViewById<LinearLayout>(R.id.plan_yearly)
            PackageType.LIFETIME -> findViewById<LinearLayout>(R.id.plan_lifetime)
            else -> null
        }
        // Assigning selectedLayout first means selectLayout's reset step runs on this same row
        // before its highlight step restyles it as selected.
        defaultLayout?.let {
            selectedLayout = it
            selectLayout(it)
        }

        // Runs after the package fields are filled, since it reads them to compare prices.
        showSavingsBadge()
    }

    /**
     * Matches only these exact lowercase strings; a missing key, another value or a non-String
     * value yields null.
     */
    private fun parseDefaultPackageType(metadata: Map<String, Any>?): PackageType? {
        return when (metadata?.get("default_package_type") as? String) {
            "weekly" -> PackageType.WEEKLY
            "annual" -> PackageType.ANNUAL
            "lifetime" -> PackageType.LIFETIME
            "monthly" -> PackageType.MONTHLY
            else -> null
        }
    }

    /**
     * Fallback order is weekly, monthly, annual, then lifetime.
     */
    private fun firstAvailablePackageType(): PackageType? = when {
        weeklyPackage != null -> PackageType.WEEKLY
        monthlyPackage != null -> PackageType.MONTHLY
        annualPackage != null -> PackageType.ANNUAL
        lifetimePackage != null -> PackageType.LIFETIME
        else -> null
    }

    /**
     * Keeps the metadata default only if that package actually exists; for example, "annual" with
     * no annual package but a weekly one resolves to WEEKLY.
     */
    private fun resolvePackageType(metadata: Map<String, Any>?): PackageType? {
        val parsed = parseDefaultPackageType(metadata)?.let { type ->
            when (type) {
                PackageType.WEEKLY -> if (weeklyPackage != null) type else null
                PackageType.MONTHLY -> if (monthlyPackage != null) type else null
                PackageType.ANNUAL -> if (annualPackage != null) type else null
                PackageType.LIFETIME -> if (lifetimePackage != null) type else null
                else -> null
            }
        }
        return parsed ?: firstAvailablePackageType()
    }

    /**
     * Shows the badge with the formatted period, or hides it (GONE) when there is no trial period
     * or its unit is not handled.
     */
    private fun updateTrialBadge(badgeId: Int, billingPeriod: Period?) {
        val label = formatPeriodLabel(billingPeriod)
        val badge = findViewById<TextView>(badgeId)
        if (label != null) {
            badge.visibility = View.VISIBLE
            badge.text = label
        } else {
            badge.visibility = View.GONE
        }
    }

    /**
     * Builds the button's trial sub-text: the unit's plural text is lowercased and inserted into
     * paywall_trial_period; a null period or an unhandled unit gives null.
     */
    private fun formatTrialPeriod(billingPeriod: Period?): String? {
        if (billingPeriod == null) return null
        val count = billingPeriod.value
        val unitStr = when (billingPeriod.unit) {
            Period.Unit.DAY -> quantityText(R.plurals.day, count).lowercase()
            Period.Unit.WEEK -> quantityText(R.plurals.week, count).lowercase()
            Period.Unit.MONTH -> quantityText(R.plurals.month, count).lowercase()
            Period.Unit.YEAR -> quantityText(R.plurals.year, count).lowercase()
            else -> return null
        }
        return getString(R.string.paywall_trial_period, unitStr)
    }

    /**
     * Forwards the current offering's packages and metadata; if there is no current offering or it
     * has no packages, neither callback is called.
     */
    private fun fetchOfferings(
        onSuccess: (packages: List<Package>, metadata: Map<String, Any>) -> Unit,
        onError: (PurchasesError) -> Unit
    ) {
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error -> onError(error) },
            onSuccess = { offerings ->
                val current = offerings.current ?: return@getOfferingsWith
                val packages = current.availablePackages
                if (packages.isNotEmpty()) {
                    onSuccess(packages, current.metadata)
                }
            }
        )
    }

    /**
     * Completes silently in two cases: on error, and on success without an active "premium"
     * entitlement.
     */
    private fun purchase(
        packageToPurchase: Package,
        onSuccess: () -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(this, packageToPurchase).build(),
            onError = { error, userCancelled ->

            },
            onSuccess = { _, customerInfo ->
                val premiumEntitlement = customerInfo.entitlements["premium"]

                if (premiumEntitlement?.isActive == true) {

                    // The analytics event is built only after the entitlement check passes, so it
                    // records completed upgrades only.
                    val params = Bundle().apply {
                        putString(FirebaseAnalytics.Param.CURRENCY, packageToPurchase.product.price.currencyCode)
                        // Price in micros is converted to currency units, for example 4_990_000
                        // micros becomes 4.99.
                        putDouble(FirebaseAnalytics.Param.VALUE, packageToPurchase.product.price.amountMicros / 1_000_000.0)
                        putString(FirebaseAnalytics.Param.ITEM_ID, packageToPurchase.identifier)
                        putString(FirebaseAnalytics.Param.ITEM_NAME, "Premium Subscription")
                        putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Subscription")
                        putString("package_type", packageToPurchase.packageType.name)
                        putString("product_id", packageToPurchase.product.id)
                    }

                    // The event is logged before onSuccess, which finishes the activity.
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params)
                    onSuccess()
                }
            }
        )
    }

    /**
     * This and the three selectors below all delegate to selectLayout; the id of the row passed in
     * is what tells the plans apart.
     */
    private fun selectWeekly(layout: LinearLayout) {
        selectLayout(layout)
    }

    private fun selectMonthly(layout: LinearLayout) {
        selectLayout(layout)
    }

    private fun selectAnnual(layout: LinearLayout) {
        selectLayout(layout)
    }

    private fun selectLifetime(layout: LinearLayout) {
        selectLayout(layout)
    }

    /**
     * Reads selectedLayout, so it must run after selectLayout has stored the new row.
     */
    private fun updateButtonText() {
        val btn = findViewById<PulseButton>(R.id.btn_purchase)
        // Returns without changing the button if no row is selected or its package field is null.
        val pkg = when (selectedLayout?.id) {
            R.id.plan_weekly -> weeklyPackage
            R.id.plan_monthly -> monthlyPackage
            R.id.plan_yearly -> annualPackage
            R.id.plan_lifetime -> lifetimePackage
            else -> null
        } ?: return

        val product = pkg.product
        val freePhase = product.subscriptionOptions?.freeTrial?.freePhase
        val trialBillingPeriod = freePhase?.billingPeriod

        // A free trial on the package's free-trial option switches the button to trial wording;
        // otherwise the button shows the upgrade text with no sub-text.
        if (trialBillingPeriod != null) {
            // Plan has a free trial
            btn.mainText = getString(R.string.purchase_start_trial)
            val trialText = formatTrialPeriod(trialBillingPeriod)
            if (trialText != null) {
                btn.subText = trialText
                btn.setSubTextVisibility(View.VISIBLE)
            } else {
                btn.setSubTextVisibility(View.GONE)
            }
        } else {
            btn.mainText = getString(R.string.purchase_upgrade)
            btn.setSubTextVisibility(View.GONE)
        }
    }

    /**
     * Restores the previous row's inactive styling, highlights the new row, stores it in
     * selectedLayout, then refreshes the button text.
     */
    private fun selectLayout(layout: LinearLayout) {
        // Reset previous selection
        selectedLayout?.let {
            // The previous row's text view is found by matching its container id, so each row id
            // needs a matching *_text view here.
            when (it.id) {
                R.id.plan_weekly -> {
                    val planText = findViewById<TextView>(R.id.plan_weekly_text)
                    planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background)
                }
                R.id.plan_monthly -> {
                    val planText = findViewById<TextView>(R.id.plan_monthly_text)
                    planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background)
                }
                R.id.plan_yearly -> {
                    val planText = findViewById<TextView>(R.id.plan_yearly_text)
                    planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background)
                }
                R.id.plan_lifetime -> {
                    val planText = findViewById<TextView>(R.id.plan_lifetime_text)
                    planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background)
                }
            }
            it.background = ContextCompat.getDrawable(this, R.drawable.paywall_option_background_selector)
        }

        // Highlight new selection
        when (layout.id) {
            R.id.plan_weekly -> {
                val planText = findViewById<TextView>(R.id.plan_weekly_text)
                planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background_active)
            }
            R.id.plan_monthly -> {
                val planText = findViewById<TextView>(R.id.plan_monthly_text)
                planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background_active)
            }
            R.id.plan_yearly -> {
                val planText = findViewById<TextView>(R.id.plan_yearly_text)
                planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background_active)
            }
            R.id.plan_lifetime -> {
                val planText = findViewById<TextView>(R.id.plan_lifetime_text)
                planText.background = ContextCompat.getDrawable(this, R.drawable.purchase_button_background_active)
            }
        }

        layout.background = ContextCompat.getDrawable(this, R.drawable.paywall_option_background_selector_selected)
        // Must be stored before updateButtonText, which picks the package from selectedLayout.
        selectedLayout = layout
        updateButtonText()
    }

    /**
     * Divides the price in currency units by the base-plan length from PeriodUtils.periodLength;
     * null if the product has no base plan.
     */
    private fun getMonthlyPrice(pkg: Package): Double? {
        val totalPrice = pkg.product.price.amountMicros / 1_000_000.0
        val period = pkg.product.subscriptionOptions?.basePlan?.billingPeriod ?: return null
        val months = PeriodUtils.periodLength(period)
        return totalPrice / months
    }

    /**
     * Compares the shortest and longest of the weekly, monthly and annual packages by price per
     * period length; lifetime is left out, and fewer than two packages means no badge.
     */
    private fun showSavingsBadge() {
        val activePackages = listOfNotNull(weeklyPackage, monthlyPackage, annualPackage)
        if (activePackages.size < 2) return

        // After sorting by PackageDurationComparator, the first entry is the shortest period,
        // despite the variable name.
        val cheapest = activePackages
            .sortedWith(PackageDurationComparator())
            .firstOrNull() ?: return
        val longest = activePackages
            .sortedWith(PackageDurationComparator())
            .last()

        val cheapestPerMonth = getMonthlyPrice(cheapest) ?: return
        val longestPerMonth = getMonthlyPrice(longest) ?: return

        // Example: 10.0 per unit for the shortest and 7.5 for the longest gives (1 - 0.75) * 100 =
        // 25; toInt truncates, so 33.3 becomes 33.
        val savingsPercent = ((1 - longestPerMonth / cheapestPerMonth) * 100).toInt()

        val savingsText = getString(R.string.paywall_save_percent, savingsPercent.toString())

        // The badge reuses the plan row's text view, which selectLayout also restyles; a weekly
        // longest plan gets no badge.
        val badge = when (longest.packageType) {
            PackageType.MONTHLY -> findViewById<TextView>(R.id.plan_monthly_text)
            PackageType.ANNUAL -> findViewById<TextView>(R.id.plan_yearly_text)
            else -> null
        }

        badge?.apply {
            visibility = View.VISIBLE
            text = savingsText
        }
    }

    /**
     * Orders packages by base-plan length ascending; a package without a base plan counts as
     * Int.MAX_VALUE and sorts last.
     */
    private class PackageDurationComparator : Comparator<Package> {
        override fun compare(a: Package, b: Package): Int {
            val aMonths = a.product.subscriptionOptions?.basePlan?.billingPeriod
                ?.let { PeriodUtils.periodLength(it) }
                ?: Int.MAX_VALUE
            val bMonths = b.product.subscriptionOptions?.basePlan?.billingPeriod
                ?.let { PeriodUtils.periodLength(it) }
                ?: Int.MAX_VALUE
            return aMonths.compareTo(bMonths)
        }
    }

    /**
     * Builds the trial badge text by passing the unit's plural text into the
     * paywall_price_per_period plural, chosen by the same count.
     */
    private fun formatPeriodLabel(billingPeriod: Period?): String? {
        if (billingPeriod == null) return null
        val count = billingPeriod.value
        val unitLabel = when (billingPeriod.unit) {
            Period.Unit.DAY -> quantityText(R.plurals.day, count)
            Period.Unit.WEEK -> quantityText(R.plurals.week, count)
            Period.Unit.MONTH -> quantityText(R.plurals.month, count)
            Period.Unit.YEAR -> quantityText(R.plurals.year, count)
            else -> return null
        }
        return resources.getQuantityString(R.plurals.paywall_price_per_period, count, unitLabel)
    }

    /**
     * The count is used both to pick the plural form and as its format argument, so a period of 7
     * days formats the day plural with 7.
     */
    fun quantityText(pluralRes: Int, count: Int): String {
        return resources.getQuantityString(pluralRes, count, count)
    }


    /**
     * Closes the paywall after a toast, and is reached only through purchase's entitlement-active
     * path.
     */
    private fun onUpgradeSuccess() {
        Toast.makeText(this, "Upgrade successful!", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun showPurchaseError(throwable: Throwable) {
        Toast.makeText(this, "Error: ${throwable.message}", Toast.LENGTH_SHORT).show()
    }
}
