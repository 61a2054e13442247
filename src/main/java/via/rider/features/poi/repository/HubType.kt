/*
 * Hub filter for POI requests, with the value the server expects.
 */
package via.rider.features.poi.repository

enum class HubType(private val serverName: String) {
    HUB("hub"),
    NON_HUB("non_hub");

    fun getServerName(): String = serverName
}
