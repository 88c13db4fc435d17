package billing

/**
 * The Play Store products of the app: primarySkus are one-time (in-app) products, secondarySkus
 * subscriptions. Owning any of PREMIUM_SKUS_ELIGIBLE_TO_BUY makes the user premium.
 */
object BillingSkus {
    const val MONTHLY = "monthly_photoguard_1usd"
    const val MONTHLY_FULL_PRICE = "monthly_photoguard_3usd"
    const val LIFETIME = "photoguard_lifetime_premium_40usd"
    const val LIFETIME_FULL_PRICE = "photoguard_lifetime_premium_80usd"

    val primarySkus: Array<String> = arrayOf(LIFETIME, LIFETIME_FULL_PRICE)
    val secondarySkus: Array<String> = arrayOf(MONTHLY, MONTHLY_FULL_PRICE)

    val PREMIUM_SKUS_ELIGIBLE_TO_BUY: List<String> =
        listOf(MONTHLY, MONTHLY_FULL_PRICE, LIFETIME, LIFETIME_FULL_PRICE)
}
