package via.rider.statemachine.analytics.events.proposal

/**
 * City and flow details of a proposal request, each already in its analytics form.
 */
data class CityFlowData(
    val isDestinationInServiceArea: String,
    val isGeneratedByDeeplink: String,
    val source: String,
    val flowType: String,
    val googleLocationType: String
) {
    fun toParams(): Map<String, String> = mapOf(
        "is_destination_in_service_area" to isDestinationInServiceArea,
        "is_generated_by_deeplink" to isGeneratedByDeeplink,
        "source" to source,
        "flow_type" to flowType,
        "google_location_type" to googleLocationType
    )
}
