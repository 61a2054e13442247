/*
 * Hilt view model that shares the rider's current ride as plain text. shareRide builds the text
 * from the latest heartbeat response and starts an ACTION_SEND intent with it. A local feature
 * toggle chooses between a template that includes the driver's first name and one that leaves it
 * out. getRideId gives the ride repository's optional id as a nullable Long.
 */
package via.rider.features.share_my_ride.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import via.rider.frontend.entity.ride.RideInfo
import via.rider.infra.R
import via.rider.managers.HeartBeatManager
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.RideRepository
import via.rider.util.TimeFormatter

@HiltViewModel
class ShareMyRideViewModel @Inject constructor(
    private val rideRepository: RideRepository,
    private val heartBeatManager: HeartBeatManager,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository
) : ViewModel() {

    // share the ride message
    fun shareRide(context: Context) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, buildShareText(context))
            type = "text/plain"
        }

        // The intent is started directly with the given context, without a chooser.
        context.startActivity(sendIntent)
    }

    private fun buildShareText(context: Context): String {
        // takeIf turns a response that has no current ride info into null, so orEmpty gives the
        // result in that case; otherwise the toggle picks the template.
        val message: String = heartBeatManager.getHeartBeatResponse()
            ?.takeIf { it.currentRideDetails?.rideInfo != null }
            ?.let { response ->
                if (localFeatureToggleRepository.showDriverInfoInWaitForRide()) {
                    buildMessageWithDriver(context, response.currentRideDetails.rideInfo)
                } else {
                    buildMessageWithoutDriver(context, response.currentRideDetails.rideInfo)
                }
            }.orEmpty()
        return message
    }

    /**
     * Missing nested fields become empty strings instead of null, so the template always gets
     * every argument. The ETA is converted to Double and then to Long, which drops any fraction,
     * before it is formatted.
     */
    private fun buildMessageWithDriver(
        context: Context,
        rideInfo: RideInfo
    ): String = context.getString(
        com.ridewithvia.lou.saintlouis.R.string.share_my_ride_message,
        context.getString(R.string.app_name),
        rideInfo.dropoff?.location?.shortDescription.orEmpty(),
        rideInfo.driverInfo?.name?.firstName.orEmpty(),
        rideInfo.vanInfo?.vanModel.orEmpty(),
        rideInfo.vanInfo?.plateNumberStr.orEmpty(),
        rideInfo.dropoff?.etaTime?.let { TimeFormatter.formatTime(it.toDouble().toLong()) }.orEmpty()
    )

    /**
     * Takes the same arguments as the driver variant except the driver's first name, to match the
     * shorter template.
     */
    private fun buildMessageWithoutDriver(context: Context, rideInfo: RideInfo): String = context.getString(
        com.ridewithvia.lou.saintlouis.R.string.share_my_ride_message_without_driver_info,
        context.getString(R.string.app_name),
        rideInfo.dropoff?.location?.shortDescription.orEmpty(),
        rideInfo.vanInfo?.vanModel.orEmpty(),
        rideInfo.vanInfo?.plateNumberStr.orEmpty(),
        rideInfo.dropoff?.etaTime?.let { TimeFormatter.formatTime(it.toDouble().toLong()) }.orEmpty()
    )

    fun getRideId(): Long? {
        // Unwraps the repository's Optional and gives null when no id is present.
        return if (rideRepository.rideId.isPresent) rideRepository.rideId.get() else null
    }
}
