/*
 * A scan-card click event carrying no parameters, so its parameter map stays empty.
 */
package via.rider.analytics.logs.billing

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent

class ScanCardAnalyticsLog : AnalyticsEvent() {
    override fun getName(): String = "scan_card_click"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
