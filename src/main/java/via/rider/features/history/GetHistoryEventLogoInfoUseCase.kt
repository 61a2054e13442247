/*
 * Chooses the icon for a payment history entry: a bundled drawable picked from the event type and
 * flags, plus, when the ride names a proposal option whose attribution category is "external",
 * that option's logo URL, looked up synchronously through the proposal option use case.
 */
package via.rider.features.history

import android.text.TextUtils

import androidx.annotation.DrawableRes

import kotlinx.coroutines.runBlocking

import com.ridewithvia.lou.saintlouis.R

import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.frontend.entity.history.PaymentEvent
import via.rider.frontend.entity.history.PaymentEventType

class GetHistoryEventLogoInfoUseCase(private val getProposalOptionUseCase: GetProposalOptionUseCase) {

    @DrawableRes
    private fun getLogoResourceId(paymentEvent: PaymentEvent?): Int {
        val defaultLogo = R.drawable.ic_history_ride
        if (paymentEvent == null) {
            return defaultLogo
        }
        // Flags are nullable, so each is compared with true or false explicitly and a null flag
        // never matches. Example: a post-ride RIDE with isWaived null and isFailed false gets the
        // recharge icon, but with isFailed null it gets the default icon.
        return when (val eventType: PaymentEventType? = paymentEvent.paymentEventType) {
            PaymentEventType.RIDE -> when {
                (paymentEvent.isPostRide == true && paymentEvent.isWaived == true) -> R.drawable.ic_history_waived_ride
                (paymentEvent.isPostRide == true && paymentEvent.isFailed == false) -> R.drawable.ic_history_recharge
                else -> defaultLogo
            }
            PaymentEventType.RIDE_CANCEL -> if (paymentEvent.isPostRide == true) R.drawable.ic_history_recharge else R.drawable.ic_history_ride_cancelled
            PaymentEventType.RIDE_NO_SHOW -> R.drawable.ic_history_no_show
            PaymentEventType.RIDE_PASSENGER_COUNT_CHANGE -> R.drawable.ic_history_plus_passengers
            PaymentEventType.REFUND -> R.drawable.ic_history_refund_credit
            else -> defaultLogo
        }
    }

    fun getHistoryEventLogoInfo(paymentEvent: PaymentEvent?): ImageResult {
        val logoResourceId = getLogoResourceId(paymentEvent)

        val proposalOptionsId = paymentEvent?.rideHistoryDetails?.proposalOptionsId
        // A null or empty proposal option id means no lookup, so only the drawable is returned.
        if (TextUtils.isEmpty(proposalOptionsId)) {
            return ImageResult(null, logoResourceId)
        } else {
            // runBlocking holds the calling thread until the suspending lookup returns, because
            // this method is not itself suspending.
            val proposalOption = runBlocking {
                getProposalOptionUseCase.getProposalOption(proposalOptionsId!!)
            }
            return if (proposalOption == null) {
                ImageResult(null, logoResourceId)
            } else {
                if (proposalOption.attributionCategory == "external") {
                    ImageResult(proposalOption.proposalOptionsLogoUrl, logoResourceId)
                } else {
                    ImageResult(url = null, resourceId = logoResourceId)
                }
            }
        }
    }
}
