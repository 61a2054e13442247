/*
 * Shows a multi-leg trip as a vertical list. It makes one MultiLegAdapter that stays attached for
 * the view's life, and each bindLegs call passes the legs, ride status, price and disclaimer on to
 * that adapter.
 */
package via.rider.activities.multileg

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import via.rider.frontend.entity.directions.MultiLegItem
import via.rider.frontend.entity.directions.TripPrice
import via.rider.frontend.entity.ride.RideStatus

/**
 * The route of a multi-leg trip: its legs between the pickup and drop-off rows, then the price.
 */
class MultiLegRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private val legsAdapter = MultiLegAdapter()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = legsAdapter
    }

    fun bindLegs(legs: List<MultiLegItem>?, rideStatus: RideStatus?, tripPrice: TripPrice?, disclaimer: String?) {
        // The adapter gets the price as a one-item list, or null when there is no price.
        legsAdapter.updateData(legs, rideStatus, tripPrice?.let { listOf(it) }, disclaimer)
    }
}
