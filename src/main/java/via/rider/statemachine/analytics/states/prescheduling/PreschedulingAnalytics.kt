package via.rider.statemachine.analytics.states.prescheduling

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType
import via.statemachine.analytics.AnalyticsContext

/**
 * The scheduling choice (timetable use and time window). Its parameters are gathered in the
 * AnalyticsContext under this class and sent with it.
 */
class PreschedulingAnalytics : AnalyticsEvent(setOf(ConsentType.OPERATIONAL)) {

    init {
        AnalyticsContext.getInstance().getParametersForAnalyticsLog(PreschedulingAnalytics::class.java)
            .forEach { (key, value) -> addParameter(key, value) }
    }

    override fun getName() = "prescheduling"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
