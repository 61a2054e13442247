package via.rider.analytics

import com.mparticle.MParticle
import via.rider.ViaRiderApplication
import via.sdk.consentmanager.ConsentType

/**
 * An analytics event of the app: a name, a type, its parameters and the consents it needs.
 * [send] hands it to the [AnalyticsManager].
 */
abstract class AnalyticsEvent(val consentTypes: Set<ConsentType> = emptySet()) {
    private val addedParameters = HashMap<String, String>()

    abstract fun getName(): String

    open fun getType(): String = MParticle.EventType.Other.toString()

    open val parameters: Map<String, String>
        get() = addedParameters

    /**
     * A null value leaves the key out.
     */
    fun addParameter(key: String, value: String?) {
        if (value != null) {
            addedParameters[key] = value
        }
    }

    fun send() {
        AnalyticsManager.getInstance(ViaRiderApplication.getInstance()).trackAnalyticsLog(this)
    }
}
