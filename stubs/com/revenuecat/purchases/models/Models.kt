// Stand-in for RevenueCat's product models (com.revenuecat.purchases.models): only the fields the
// paywall reads. The stand-in SDK never hands out products, so nothing here is filled by a store.
package com.revenuecat.purchases.models

class Period(val value: Int, val unit: Unit, val iso8601: String) {
    enum class Unit { DAY, WEEK, MONTH, YEAR, UNKNOWN }
}

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

class PricingPhase(val billingPeriod: Period, val price: Price)

class SubscriptionOption(val billingPeriod: Period?, val freePhase: PricingPhase?)

class SubscriptionOptions(val basePlan: SubscriptionOption?, val freeTrial: SubscriptionOption?)

class StoreProduct(
    val id: String,
    val price: Price,
    val subscriptionOptions: SubscriptionOptions?
)
