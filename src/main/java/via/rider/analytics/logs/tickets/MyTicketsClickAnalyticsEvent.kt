/*
 * Builds the my_tickets_click navigation event, shaped like BuyTicketClickAnalyticsEvent but under
 * its own name.
 */
package via.rider.analytics.logs.tickets

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.analytics.enums.AccessFromScreenEnum

class MyTicketsClickAnalyticsEvent(
    fromScreen: AccessFromScreenEnum,
    riderId: Long?,
) : AnalyticsEvent() {

    init {
        addParameter("access_from_screen", fromScreen.value)
        // Omitted when riderId is null, so the event may carry only access_from_screen.
        addParameter("rider_id", riderId?.toString())
    }

    override fun getName(): String = "my_tickets_click"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
