package via.rider.analytics.logs.trip

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent

/**
 * The rider chose a drop-off: from which list, how and how long it took.
 */
class DropoffSelectionAnalyticsLog(
    favoriteType: String,
    selectionOption: String,
    timeToSetDropOff: String,
    typeInType: String,
) : AnalyticsEvent() {

    init {
        addParameter("favorite_type", favoriteType)
        addParameter("selection_option", selectionOption)
        addParameter("time_to_set_dropoff", timeToSetDropOff)
        addParameter("type_in_type", typeInType)
    }

    override fun getName(): String = "dropoff_selection"

    override fun getType(): String = MParticle.EventType.Search.toString()
}
