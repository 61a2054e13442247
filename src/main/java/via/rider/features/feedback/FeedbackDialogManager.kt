/*
 * Builds a rating dialog with a five-star bar, a comment field and a decimal tip field, and hands
 * it as a DialogModel to DialogManager. DialogManager shows it on the resumed activity, or on the
 * next one to resume. The built dialog is kept so a repeat request is dropped while it is on
 * screen. Sending submits rating, comment and tip, then pays a positive tip; a toast reports
 * either step throwing.
 */
package via.rider.features.feedback

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.dialog.DialogManager
import via.rider.features.dialog.models.DialogModel
import via.rider.features.feedback.FeedbackViewModel.Companion.RateSubmittedResult
import via.rider.frontend.response.PostRideDataResponse
import via.rider.infra.frontend.error.APIError
import via.rider.model.RideFeedbackParcel
import via.rider.util.GooglePayUtils
import via.rider.viewmodel.LegacyMapViewModel
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Shows the rating of a finished ride: stars, a comment and an optional tip, which go out together
 * through [FeedbackViewModel.onRateSubmitted]; a tip is then paid through [FeedbackViewModel.submitTipAmount].
 */
@Singleton
class FeedbackDialogManager @Inject constructor(private val dialogManager: DialogManager) {
    /**
     * Set when create builds the dialog, not when showDialog is called, and cleared by
     * dismissFeedbackDialog.
     */
    private var dialog: Dialog? = null

    fun showFeedbackDialog(
        rideId: Long?,
        feedbackViewModel: FeedbackViewModel,
        postRideData: PostRideDataResponse,
        parcel: RideFeedbackParcel,
        locationButtonState: String?,
    ) {
        if (dialog?.isShowing == true) return
        // A null rideId falls back to the parcel's ride id, and that id also goes into the model's
        // tag.
        dialogManager.showDialog(FeedbackDialogModel(rideId ?: parcel.rideId, feedbackViewModel, parcel))
    }

    fun dismissFeedbackDialog() {
        dialog?.dismiss()
        dialog = null
    }

    private inner class FeedbackDialogModel(
        rideId: Long,
        private val feedbackViewModel: FeedbackViewModel,
        private val parcel: RideFeedbackParcel,
    ) : DialogModel {
        override val tag: String = "feedback_dialog_$rideId"

        override fun create(context: Context): Dialog {
            val ratingBar = RatingBar(context).apply {
                // Only whole stars can be picked, and the float rating becomes an Int at submit.
                numStars = MAX_RATING
                stepSize = 1f
            }
            val comment = EditText(context).apply { setHint(R.string.feedback_comment_hint) }
            val tip = EditText(context).apply {
                setHint(R.string.feedback_tip_hint)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The rating bar keeps wrap_content so it shows exactly MAX_RATING stars. The text
                // fields take the vertical layout's default params, which fill the width.
                addView(ratingBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(comment)
                addView(tip)
            }
            // The field values are read when Send is tapped, not when the dialog is built; Cancel
            // only closes the dialog.
            return AlertDialog.Builder(context)
                .setTitle(R.string.feedback_title)
                .setView(content)
                .setPositiveButton(R.string.feedback_send) { _, _ ->
                    submit(context, ratingBar.rating.toInt(), comment.text.toString(), tip.text.toString())
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .also { dialog = it }
        }

        /**
         * Empty, unparsable or zero tips become null, so only a positive amount is sent or paid. A
         * zero rating and a blank comment are each sent as null.
         */
        private fun submit(context: Context, rating: Int, comment: String, tipAmount: String) {
            // The tip goes with the rating, in cents: "2.5" is sent as 250.
            val tipCents = tipAmount.toBigDecimalOrNull()?.movePointRight(2)?.toInt()?.takeIf { it > 0 }
            // MainScope is not tied to the dialog or the activity, so the submission keeps running
            // on the main thread after the dialog closes.
            MainScope().launch {
                try {
                    suspendCoroutine<RateSubmittedResult> { continuation ->
                        feedbackViewModel.onRateSubmitted(
                            parcel,
                            rating.takeIf { it > 0 },
                            comment.ifBlank { null },
                            null,
                            null,
                            tipCents,
                            continuation,
                        )
                    }
                    // Once rated, the tip is paid with a nonce from the map's payment flow.
                    if (tipCents != null) suspendCoroutine<Unit> { continuation ->
                        val mediator = ViewModelProvider(context as FragmentActivity)[LegacyMapViewModel::class.java].paymentFlowListener!!
                        // Pays the tip in cents together with the rider's original text and the
                        // currency code. The context must be a FragmentActivity whose
                        // LegacyMapViewModel has a payment flow listener.
                        feedbackViewModel.submitTipAmount(mediator, null, tipCents, tipAmount, GooglePayUtils.getCurrencyCode(null), continuation)
                    }
                } catch (e: APIError) {
                    // An APIError from either step shows its own message, or the generic failure
                    // text when it has none.
                    Toast.makeText(context, e.message ?: context.getString(R.string.feedback_failed), Toast.LENGTH_LONG).show()
                } catch (e: TipSubmissionException) {
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private companion object {
        const val MAX_RATING = 5
    }
}
