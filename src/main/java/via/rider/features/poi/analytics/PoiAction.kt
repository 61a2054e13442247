/*
 * The actions a rider can pick for a POI, each with its analytics value.
 */
package via.rider.features.poi.analytics

enum class PoiAction(val analyticsName: String) {
    SET_AS_PICKUP("set_as_pickup"),
    SET_AS_DESTINATION("set_as_destination"),
}
