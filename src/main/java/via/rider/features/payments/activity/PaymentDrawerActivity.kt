/*
 * Shows the payment-method screen inherited from EditCreditCardActivityKT inside a bottom sheet
 * that slides up over the caller. onCreate binds the sheet and registers a callback that finishes
 * the activity whenever the sheet reaches the collapsed state. It then schedules the sheet to
 * expand 400 ms later, so collapseBottomSheet closes the screen through that same callback. The
 * defaults list gets a divider, and both it and the inherited methods list have nested scrolling
 * turned off. createIntent builds the launch intent, and choosing a default payment marks that
 * intent as the result so the caller can see that the default changed.
 */
package via.rider.features.payments.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ridewithvia.lou.saintlouis.R
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.features.payment_methods.model.PaymentMethodsContainer

class PaymentDrawerActivity : EditCreditCardActivityKT() {
    /**
     * Assigned in onCreate before setupBottomSheet runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /** Defaults section list. */
    private var defaultsRecycler: RecyclerView? = null

    override fun getLayoutResId(): Int = R.layout.payment_drawer_activity

    override fun getEnterAnimResId(): Int = R.anim.bt_slide_in_up

    override fun getExitAnimResId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults section: wire BottomSheetBehavior on the payment bottom sheet
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.paymentBottomSheet))
        // This must come after the assignment above, because setupBottomSheet reads
        // bottomSheetBehavior at once.
        setupBottomSheet()

        // Defaults section: init RecyclerView
        defaultsRecycler =
            findViewById(R.id.rvPaymentDefaults)
        // The safe calls skip the setup if the layout has no view with this id.
        defaultsRecycler?.setNestedScrollingEnabled(false)
        defaultsRecycler?.setLayoutManager(LinearLayoutManager(this))
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // If the divider drawable cannot be loaded, the decoration keeps its default drawable.
        ContextCompat.getDrawable(this, R.drawable.payment_items_divider)
            ?.let { divider.setDrawable(it) }
        defaultsRecycler?.addItemDecoration(divider)
        paymentMethodsRecyclerView.setNestedScrollingEnabled(false)
        // The inherited header is hidden, so only the lists show in the drawer.
        headerView.setVisibility(View.GONE)
    }

    override fun onDefaultPaymentSelected(chosenId: Long) {
        // Reuses the activity's own launch intent as the result data. Every extra it was started
        // with, including the ones from createIntent, goes back together with this flag. Nothing
        // finishes the activity here; the result is delivered when the sheet collapses.
        intent.putExtra(
            "via.rider.activities.RemoteTicketsActivity.EXTRA_IS_DEFAULT_PAYMENT_CHANGED",
            true
        )
        setResult(RESULT_OK, intent)
    }

    private fun setupBottomSheet() {
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the collapsed state closes the screen. Other states, such as dragging or
                // hidden, leave it open.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    finish()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // No-op: no visual animation on swipe
            }
        })

        // Expansion is posted 400 ms later on the main looper rather than done at once in
        // onCreate. The null token means the post is not tied to a token.
        HandlerCompat.postDelayed(Handler(Looper.getMainLooper()), {
            expandBottomSheet()
        }, null, 400)
    }

    private fun expandBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** Programmatically collapse the bottom sheet; the state callback then finishes the activity. */
    fun collapseBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context?,
            extras: Bundle?,
            paymentMethodsList: List<Any?>?,
            source: AccessFromScreenEnum
        ): Intent {
            // A null list becomes an empty ArrayList, so the payment-methods extra is always
            // present.
            val methods = paymentMethodsList ?: ArrayList()
            val intent = Intent(context, PaymentDrawerActivity::class.java)
            // The caller's extras are added first, so the two keys below overwrite any entries of
            // the same name from them.
            if (extras != null) {
                intent.putExtras(extras)
            }
            intent.putExtra(
                "via.rider.activities.MapActivity.EXTRA_PAYMENT_METHODS_FOR_BRAINTREE", PaymentMethodsContainer(methods)
            )
            intent.putExtra(
                "via.rider.activities.RemoteTicketsActivity.EXTRA_REMOTE_TICKETS_ACTIVITY_SOURCE",
                source
            )
            return intent
        }
    }
}
