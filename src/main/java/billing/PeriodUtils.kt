package billing

import com.revenuecat.purchases.models.Period

/**
 * Billing period lengths for comparing plans by price per time. Lengths are in days (a month
 * counted as 30, a year as 365), so a weekly plan is never 0 long; callers compare ratios only.
 */
object PeriodUtils {
    @JvmStatic
    fun periodLength(period: Period): Int {
        val days = when (period.unit) {
            Period.Unit.DAY -> 1
            Period.Unit.WEEK -> 7
            Period.Unit.MONTH -> 30
            Period.Unit.YEAR -> 365
            Period.Unit.UNKNOWN -> 30
        }
        return maxOf(1, period.value) * days
    }
}
