package via.rider.analytics

import android.content.Context
import com.mparticle.MParticle
import via.rider.infra.analytics.AnalyticsLogger as InfraAnalyticsLogger
import via.rider.infra.logging.ViaLogger
import via.statemachine.analytics.AnalyticsContext
import via.statemachine.analytics.EventAnalyticsLog

/**
 * Records every analytics event the app sends and hands it on to the app's analytics logger. The
 * state machine's own analytics logs are sent through it too, once it exists.
 */
class AnalyticsManager private constructor() {

    /**
     * One sent event as it was handed on.
     */
    data class Record(val name: String, val type: String, val parameters: HashMap<String, String>)

    private val sent = ArrayList<Record>()

    init {
        AnalyticsContext.getInstance().setSender { name, type, parameters -> record(name, type, parameters) }
    }

    fun trackAnalyticsLog(event: AnalyticsEvent) {
        record(event.getName(), event.getType(), event.parameters)
    }

    fun track(event: AnalyticsEvent) {
        trackAnalyticsLog(event)
    }

    /**
     * A state machine log sent outside the state machine: it has no firing, so it is named by its
     * class unless it was fired before.
     */
    fun trackAnalyticsLog(log: EventAnalyticsLog<*>) {
        record(log.name ?: log.javaClass.simpleName, log.type, log.parameters)
    }

    /**
     * The events sent so far, oldest first.
     */
    fun getSentEvents(): List<Record> = synchronized(sent) { ArrayList(sent) }

    private fun record(name: String, type: String, parameters: Map<String, String>) {
        val record = Record(name, type, HashMap(parameters))
        synchronized(sent) {
            sent.add(record)
            if (sent.size > MAX_RECORDS) sent.removeAt(0)
        }
        LOGGER.debug("analytics: $type $name $parameters")
        InfraAnalyticsLogger.logCustomProperty(name, toEventType(type), record.parameters)
    }

    private fun toEventType(type: String): MParticle.EventType =
        MParticle.EventType.values().firstOrNull { it.toString() == type } ?: MParticle.EventType.Other

    /**
     * The same manager, reached under the tracker's name.
     */
    object AnalyticsTracker {
        @JvmStatic
        fun getInstance(context: Context): AnalyticsManager = AnalyticsManager.getInstance(context)
    }

    companion object {
        private const val MAX_RECORDS = 500
        private val LOGGER = ViaLogger.getLogger(AnalyticsManager::class.java)
        private val instance by lazy { AnalyticsManager() }

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(context: Context): AnalyticsManager = instance

        @JvmStatic
        fun getAnalytics(context: Context): AnalyticsManager = getInstance(context)
    }
}
