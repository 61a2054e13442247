/*
 * Maps a deeplink page name, compared case-insensitively, to an Intent for the activity it names.
 * The optional promo code, subscription id and campaign are attached as extras. The three feature
 * flags are passed in by the caller, so the lookup itself reads no settings.
 */
package via.rider.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import via.rider.activities.EditCreditCardActivity
import via.rider.activities.FavoritesActivity
import via.rider.activities.InboxActivity
import via.rider.activities.ProfileActivity
import via.rider.activities.PromoCodesActivity
import via.rider.activities.ViaPassActivity
import via.rider.activities.nextrides.MyNextJourneysActivity
import via.rider.activities.support.SupportCenterActivity
import via.rider.features.history.list.presentation.HistoryActivity

/**
 * Turns the "page" of a deeplink into the screen it names.
 */
class DeeplinkUtil {

    /**
     * Null for an unknown page, or for a page whose feature is off.
     */
    fun build(
        context: Context,
        page: String,
        promoCode: String?,
        purchaseSubscriptionId: String?,
        campaign: String?,
        isBillingEnabled: Boolean,
        isInboxEnabled: Boolean,
        isPreschedulingAllowed: Boolean,
    ): Intent? {
        // The page is lower-cased before matching, so "Inbox" and "INBOX" both hit PAGE_INBOX.
        // With isInboxEnabled false that case gives null, the same as an unknown page.
        val target: Class<out Activity>? = when (page.lowercase()) {
            PAGE_PROMO -> PromoCodesActivity::class.java
            PAGE_VIAPASS -> ViaPassActivity::class.java
            PAGE_BILLING -> if (isBillingEnabled) EditCreditCardActivity::class.java else null
            PAGE_INBOX -> if (isInboxEnabled) InboxActivity::class.java else null
            PAGE_NEXT_RIDES -> if (isPreschedulingAllowed) MyNextJourneysActivity::class.java else null
            PAGE_HISTORY -> HistoryActivity::class.java
            PAGE_PROFILE -> ProfileActivity::class.java
            PAGE_FAVORITES -> FavoritesActivity::class.java
            PAGE_SUPPORT -> SupportCenterActivity::class.java
            else -> null
        }
        if (target == null) return null
        return Intent(context, target).apply {
            // Each extra is added only when its value is non-null, so a receiving activity sees no
            // key rather than a null value.
            promoCode?.let { putExtra("promo_code", it) }
            purchaseSubscriptionId?.let { putExtra("purchase_subscription_id", it) }
            campaign?.let { putExtra("~campaign", it) }
        }
    }

    /**
     * Values must stay lower-case: the input is lower-cased, so an upper-case constant could never
     * match.
     */
    private companion object {
        const val PAGE_PROMO = "promo"
        const val PAGE_VIAPASS = "viapass"
        const val PAGE_BILLING = "billing"
        const val PAGE_INBOX = "inbox"
        const val PAGE_NEXT_RIDES = "next_rides"
        const val PAGE_HISTORY = "history"
        const val PAGE_PROFILE = "profile"
        const val PAGE_FAVORITES = "favorites"
        const val PAGE_SUPPORT = "support"
    }
}
