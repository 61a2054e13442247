/*
 * Builds the invite screen entirely in code. The promo code and free-rides flag come from extras
 * that createIntent sets, and they choose the intro text. Below it come a row of five share
 * buttons using the cached share content and a row of follow buttons, one per social link the
 * sharing response sets. Both the layout and toolbar ids are 0, because onCreate creates every
 * view itself.
 */
package via.rider.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.sharing.ShareContent
import via.rider.util.social.ShareOption
import via.rider.util.social.SocialPlatform

/**
 * Invites friends with the rider's sharing promo code, when free rides are on: one button per
 * share channel ([ShareOption]) with the city's share texts, and the service's social pages to
 * follow ([SocialPlatform]) that the share configuration gives.
 */
class SpreadTheLoveActivity : BaseViaRiderActivity() {

    /**
     * No layout resource: the content view is set at the end of onCreate.
     */
    override fun getLayoutResId(): Int = 0

    override fun getToolbarId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.screen_spread_the_love)
        // 16 dp converted to pixels for the screen's padding, for example 48 px at density 3.0.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val promoCode = intent.getStringExtra(EXTRA_PROMO_CODE)
        // The code text needs both the flag and a non-empty code; with the flag on but the code
        // null or "", or the flag off with a code, the generic text shows.
        val text = if (intent.getBooleanExtra(EXTRA_FREE_RIDES_ENABLED, false) && !promoCode.isNullOrEmpty()) {
            getString(R.string.screen_spread_the_love_code, promoCode)
        } else {
            getString(R.string.screen_spread_the_love_text)
        }
        val sharing = shareConfigurationRepository.getSharingResponse()
        // Without a sharing response a default ShareContent is used, so the share row still has
        // all five buttons.
        val content = sharing?.shareContent ?: ShareContent()
        val shareRow = LinearLayout(this)
        // This list fixes the buttons' order; each one calls share with this activity and false.
        listOf(
            ShareOption.NativeShareOption(content),
            ShareOption.WhatsappShareOption(content),
            ShareOption.TwitterShareOption(content),
            ShareOption.EmailShareOption(content),
            ShareOption.SmsShareOption(content),
        ).forEach { option ->
            shareRow.addView(icon(option.viewId, option.iconRes, getString(option.titleRes)) { option.share(this, false) })
        }
        val followRow = LinearLayout(this)
        // listOfNotNull drops each platform whose link is null, so the follow row can be empty.
        listOfNotNull(
            sharing?.facebook?.let { SocialPlatform.FacebookPlatform(it) },
            sharing?.instagram?.let { SocialPlatform.InstagramPlatform(it) },
            sharing?.twitter?.let { SocialPlatform.TwitterPlatform(it) },
        ).forEach { platform ->
            followRow.addView(icon(platform.viewId, platform.iconRes, platform.contentDescription) { platform.openLink(this) })
        }
        // From top to bottom: the text, the share row, then the follow row.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@SpreadTheLoveActivity).apply { this.text = text })
            addView(shareRow)
            addView(followRow)
        })
    }

    /**
     * Each button takes its option's or platform's view id, so it can be found by that id.
     */
    private fun icon(id: Int, iconRes: Int, description: String, onClick: () -> Unit) = ImageView(this).apply {
        this.id = id
        setImageResource(iconRes)
        contentDescription = description
        setOnClickListener { onClick() }
    }

    companion object {
        /**
         * The keys are private, so these extras can only be set through createIntent.
         */
        private const val EXTRA_PROMO_CODE = "via.rider.activities.SpreadTheLoveActivity.EXTRA_PROMO_CODE"
        private const val EXTRA_FREE_RIDES_ENABLED = "via.rider.activities.SpreadTheLoveActivity.EXTRA_FREE_RIDES_ENABLED"

        /**
         * The promo code may be null; onCreate then shows the generic text.
         */
        @JvmStatic
        fun createIntent(context: Context, sharingPromoCode: String?, freeRidesEnabled: Boolean): Intent =
            Intent(context, SpreadTheLoveActivity::class.java)
                .putExtra(EXTRA_PROMO_CODE, sharingPromoCode)
                .putExtra(EXTRA_FREE_RIDES_ENABLED, freeRidesEnabled)
    }
}
