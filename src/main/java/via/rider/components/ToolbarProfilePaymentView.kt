/*
 * Lays out a profile text, a payment text and a spinner in one row. Listeners given by the caller
 * are stored and forwarded only while the matching flags allow, so changing a flag changes tap
 * handling without registering anew. The payment text's visibility is shared by the collapsed and
 * expanded calls, the progress calls and showProfileDetails. The progress pair uses INVISIBLE
 * rather than GONE so the row keeps its width while loading.
 */
package via.rider.components

import android.widget.ProgressBar
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * The toolbar's profile and payment chip: the rider's profile (personal or business) and, when
 * expanded, the payment details beside it. Tapping the profile switches it, tapping the details opens
 * the payment methods.
 */
class ToolbarProfilePaymentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val profileText = CustomTextView(context)
    private val paymentText = CustomTextView(context)
    private val progress = ProgressBar(context).apply { visibility = View.GONE }
    /**
     * Set by the first showCollapsed or showExpanded call and never cleared afterwards.
     */
    private var firstTimeShown = false
    /**
     * When false, showProfileDetails forces the payment text visible even after showCollapsed hid
     * it.
     */
    private var canCollapseIfExpanded = true
    private var profilesSwitchable = true
    private var profilesEnabled = true
    private var creditCardsEnabled = true
    private var profileSelectionClickListener: OnClickListener? = null
    private var paymentMethodClickListener: OnClickListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        profileText.setPadding(padding, padding, padding, padding)
        paymentText.setPadding(padding, padding, padding, padding)
        addView(profileText)
        addView(paymentText)
        addView(progress)
        // The tap reaches the caller only when both profile flags are true; otherwise it is
        // dropped.
        profileText.setOnClickListener { view ->
            if (profilesSwitchable && profilesEnabled) profileSelectionClickListener?.onClick(view)
        }
        paymentText.setOnClickListener { view ->
            if (creditCardsEnabled) paymentMethodClickListener?.onClick(view)
        }
    }

    fun wasFirstTimeShown(): Boolean = firstTimeShown

    /** Whether the spinner shows in place of the payment method, e.g. while it is being changed. */
    fun isProgressShown(): Boolean = progress.visibility == View.VISIBLE

    fun showProgress() {
        progress.visibility = View.VISIBLE
        // Only a visible payment text becomes INVISIBLE. A GONE one from showCollapsed stays gone,
        // so showing progress does not expand the chip.
        if (paymentText.visibility == View.VISIBLE) paymentText.visibility = View.INVISIBLE
    }

    fun hideProgress() {
        progress.visibility = View.GONE
        // Undoes only the INVISIBLE set by showProgress, so a collapsed, GONE payment text stays
        // hidden.
        if (paymentText.visibility == View.INVISIBLE) paymentText.visibility = View.VISIBLE
    }

    fun showCollapsed() {
        markShown()
        paymentText.visibility = View.GONE
    }

    fun showExpanded() {
        markShown()
        paymentText.visibility = View.VISIBLE
    }

    fun showProfileDetails(isPersonaBusiness: Boolean, paymentDetails: String?) {
        profileText.isSelected = isPersonaBusiness
        paymentText.text = paymentDetails
        // With collapsing allowed, visibility is left as it is, so new details keep the current
        // collapsed or expanded look.
        if (!canCollapseIfExpanded) paymentText.visibility = View.VISIBLE
    }

    /**
     * Fades the old profile out, shows the new one and then runs [onChanged].
     */
    fun animateProfileChange(isPersonaBusiness: Boolean, paymentDetails: String, onChanged: Runnable) {
        // The whole chip fades out, the details change while it is invisible, and it fades back
        // in. onChanged runs only after the fade-in ends.
        animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).withEndAction {
            showProfileDetails(isPersonaBusiness, paymentDetails)
            animate().alpha(1f).setDuration(ANIMATION_DURATION_MS).withEndAction(onChanged).start()
        }.start()
    }

    fun setCanCollapsePaymentComponentIfExpanded(canCollapse: Boolean) {
        canCollapseIfExpanded = canCollapse
    }

    fun setPaymentMethodClickListener(listener: OnClickListener?) {
        paymentMethodClickListener = listener
    }

    fun setProfileSelectionClickListener(listener: OnClickListener?) {
        profileSelectionClickListener = listener
    }

    fun setProfilesSwitchable(switchable: Boolean) {
        profilesSwitchable = switchable
    }

    fun setCreditCardsEnabled(enabled: Boolean) {
        creditCardsEnabled = enabled
        // The flag gates forwarding in the click listener. isEnabled updates the text view's own
        // enabled state.
        paymentText.isEnabled = enabled
    }

    fun setProfilesEnabled(enabled: Boolean) {
        profilesEnabled = enabled
        profileText.isEnabled = enabled
    }

    private fun markShown() {
        firstTimeShown = true
        // Also reveals the whole chip, so the first show call makes it appear.
        visibility = View.VISIBLE
    }

    private companion object {
        /**
         * Each half of the fade lasts 150 ms, so a profile change takes about 300 ms before
         * onChanged runs.
         */
        const val ANIMATION_DURATION_MS = 150L
    }
}
