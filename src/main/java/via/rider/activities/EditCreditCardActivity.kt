package via.rider.activities

import android.content.Context
import android.content.Intent
import via.rider.features.payments.activity.EditCreditCardActivityKT

/**
 * The payment methods screen opened from the menu, the pass screen and a refused card.
 */
class EditCreditCardActivity : EditCreditCardActivityKT() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, EditCreditCardActivity::class.java)
    }
}
