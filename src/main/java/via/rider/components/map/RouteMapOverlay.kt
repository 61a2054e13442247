package via.rider.components.map

import androidx.appcompat.app.AppCompatActivity
import via.rider.activities.multileg.TripDetailsViewModel

/**
 * The live route of a public transport vehicle as drawn over the map for [activity], with the
 * trip it belongs to.
 */
class RouteMapOverlay(
    val activity: AppCompatActivity,
    val tripDetailsViewModel: TripDetailsViewModel
)
