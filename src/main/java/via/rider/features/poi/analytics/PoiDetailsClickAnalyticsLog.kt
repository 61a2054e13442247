/*
 * Builds the poi_details_click analytics event, sent only under analytics consent; it always
 * carries the action and adds the POI's id and type only when the entity and that field are
 * non-null.
 */
package via.rider.features.poi.analytics

import via.rider.analytics.AnalyticsEvent
import via.rider.repository.entities.PoiEntity
import via.sdk.consentmanager.ConsentType

class PoiDetailsClickAnalyticsLog(
    private val poiEntity: PoiEntity?,
    private val action: String
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "poi_details_click"

    override val parameters: HashMap<String, String>
        get() = hashMapOf<String, String>().apply {
            put("action", action)
            poiEntity?.uuid?.let { put("poi_id", it) }
            poiEntity?.type?.let { put("poi_type", it) }
        }
}
