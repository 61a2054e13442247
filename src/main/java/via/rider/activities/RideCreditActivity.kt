/*
 * Builds the ride-credit screen in code from the account AccountManager already holds: a padded
 * vertical list in a scroll view, with the formatted balance first and then one line per credit
 * purchase option.
 */
package via.rider.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import via.rider.account.data_manager.AccountManager
import via.rider.util.BalanceFormatter

/**
 * The rider's ride credit: the balance and the credit packages the account offers.
 */
class RideCreditActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the cached value without fetching; when it is null, the formatter gets null and no
        // option lines appear.
        val account = AccountManager.getInstance().data.value
        // 16 dp in pixels; at density 2.0 this is 32 px on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(this).apply { text = BalanceFormatter.format(account) })
        account?.creditPurchaseOptions.orEmpty().forEach { option ->
            content.addView(TextView(this).apply { text = option.optionExplanation })
        }
        setContentView(ScrollView(this).apply { addView(content) })
    }

    companion object {
        /**
         * JvmStatic lets Java callers write RideCreditActivity.createIntent(context).
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, RideCreditActivity::class.java)
    }
}
