package via.rider.model

import com.google.android.gms.maps.model.LatLng

/**
 * The expense code and note the rider last entered, with the trip they were entered for; offered
 * again for the same trip.
 */
data class RecentExpenseCode(
    val originLocation: LatLng?,
    val destinationLocation: LatLng?,
    val expenseCode: String,
    val expenseNote: String,
)
