/*
 * Shows payment methods as radio rows, checks the one whose id equals the default id, and reports
 * taps on the other rows. submit replaces both the list and the default id and redraws every row.
 */
package via.rider.features.payments.activity

import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import via.rider.frontend.entity.payment.PaymentMethodDetails

/**
 * The rider's payment methods, the default one checked; a tap on another asks to make it the
 * default. Row ids are stable: the hash of the method id.
 */
class PaymentMethodsAdapter(
    private val onChosen: (PaymentMethodDetails) -> Unit,
) : RecyclerView.Adapter<PaymentMethodsAdapter.Holder>() {
    private var methods: List<PaymentMethodDetails> = emptyList()
    private var defaultId: String? = null

    init {
        // Makes RecyclerView use getItemId, whose values come from idOf.
        setHasStableIds(true)
    }

    /**
     * Always rebinds every row, so the checked row follows defaultId rather than the last tap.
     */
    fun submit(methods: List<PaymentMethodDetails>, defaultId: String?) {
        this.methods = methods
        this.defaultId = defaultId
        notifyDataSetChanged()
    }

    /**
     * The String hashCode of the method id, widened to Long; a null id is hashed as an empty
     * string.
     */
    fun idOf(method: PaymentMethodDetails): Long = (method.paymentMethodId ?: "").hashCode().toLong()

    override fun getItemId(position: Int): Long = idOf(methods[position])

    override fun getItemCount(): Int = methods.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(RadioButton(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val method = methods[position]
        val card = method.viewableCardDetails
        // The name followed by the masked last four digits, for example "Personal •••• 4242";
        // either part may be missing.
        holder.button.text = listOfNotNull(card?.ccName ?: method.paymentMethodType?.name, card?.lastFourDigits?.let { "•••• $it" })
            .joinToString(" ")
        // A method with a null id is never checked, even when defaultId is also null.
        holder.button.isChecked = method.paymentMethodId != null && method.paymentMethodId == defaultId
        // Tapping the current default does nothing.
        holder.button.setOnClickListener { if (method.paymentMethodId != defaultId) onChosen(method) }
    }

    class Holder(val button: RadioButton) : RecyclerView.ViewHolder(button)
}
