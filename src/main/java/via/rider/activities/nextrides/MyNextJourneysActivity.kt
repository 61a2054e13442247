/*
 * Lists the rider's scheduled rides in a scroll view. createContent first puts the empty-list
 * message in the list, then asks the prescheduled rides repository using the current credentials,
 * city and client details. A non-empty answer replaces the message with one row per ride. An error
 * writes its text into the message. A null or empty rides list leaves the empty message in place.
 */
package via.rider.activities.nextrides

import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity
import via.rider.frontend.response.GetPrescheduledRidesResponse.PrescheduledRide
import via.rider.repository.repository.RepositoriesContainer

/**
 * The rider's scheduled rides, asked of the server on opening: one row a ride with its pickup
 * time, its status and its legs.
 */
class MyNextJourneysActivity : ScreenActivity(R.string.screen_next_journeys) {
    /**
     * Lazy so it is built only once the activity has a context. createContent and showRides both
     * add to this same layout.
     */
    private val list by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    override fun createContent(): View {
        val message = textContent(getString(R.string.screen_next_journeys_empty))
        list.addView(message)
        val repositories = RepositoriesContainer.getInstance()
        repositories.prescheduleRepository.requestPrescheduledRides(
            repositories.credentialsRepository.getCredentials().orElse(null),
            repositories.cityRepository.currentCityId(),
            repositories.clientUtil.clientDetails(),
            { response -> response.rides?.takeIf { it.isNotEmpty() }?.let(::showRides) },
            { error -> message.text = error.message },
        )
        // Returned at once; the rows arrive later through the success callback.
        return ScrollView(this).apply { addView(list) }
    }

    private fun showRides(rides: List<PrescheduledRide>) {
        // Clears the empty message before the rows are added.
        list.removeAllViews()
        rides.forEach { ride ->
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // The pickup timestamp is in seconds, so 1700000000 becomes 1700000000000 ms for
                // DateUtils.
                val millis = ride.pickupStartTimestamp * 1000
                addView(textContent(DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)))
                // A status title row is added only when isComplete is true.
                ride.displayStatus?.takeIf { it.isComplete }?.let { addView(textContent(it.title)) }
                // Legs are fitted to the full screen width, not to the row's own width.
                addView(NextRidesLegsView(context).apply { populateLegs(ride.legsPreview.orEmpty(), resources.displayMetrics.widthPixels) })
            })
        }
    }
}
