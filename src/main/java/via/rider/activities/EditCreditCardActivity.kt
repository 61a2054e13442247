package via.rider.activities

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * The rider's payment methods.
 */
class EditCreditCardActivity : ScreenActivity(R.string.screen_payment_methods) {
    override fun createContent(): View = textContent(getString(R.string.screen_payment_methods_empty))

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, EditCreditCardActivity::class.java)
    }
}
