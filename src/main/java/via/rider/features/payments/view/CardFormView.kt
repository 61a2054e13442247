/*
 * A card form built in code from plain Views: four digit-only inputs stacked vertically above a
 * save button, which passes the whole view to onSave.
 */
package via.rider.features.payments.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.ridewithvia.lou.saintlouis.R

/**
 * The card form: number, expiry month and year, security code and the save button.
 */
class CardFormView(context: Context, private val onSave: (CardFormView) -> Unit) : LinearLayout(context) {
    /**
     * Length caps are 23 characters for the number, 2 each for month and year, and 4 for the
     * security code. input() runs after LinearLayout's constructor, so context is already set.
     */
    val cardNumberInput = input(R.string.card_number_hint, 23)
    val monthInput = input(R.string.card_expiry_month_hint, 2)
    val yearInput = input(R.string.card_expiry_year_hint, 2)
    val securityCodeInput = input(R.string.card_security_code_hint, 4)
    private val saveButton = Button(context).apply {
        setText(R.string.card_save)
        setOnClickListener {
            // The button disables itself before calling onSave, which blocks double taps; the
            // caller must call setSaveButtonClickable(true) to allow another try.
            setSaveButtonClickable(false)
            onSave(this@CardFormView)
        }
    }

    init {
        orientation = VERTICAL
        listOf(cardNumberInput, monthInput, yearInput, securityCodeInput, saveButton).forEach { addView(it) }
    }

    fun setSaveButtonClickable(clickable: Boolean) {
        saveButton.isEnabled = clickable
    }

    private fun input(hintRes: Int, maxLength: Int) = EditText(context).apply {
        setHint(hintRes)
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }
}
