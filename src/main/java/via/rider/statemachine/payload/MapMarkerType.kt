/*
 * Kinds of tapped marker a MarkerClickPayload reports; three values, no data.
 */
package via.rider.statemachine.payload

enum class MapMarkerType {
    POI,
    MERGED_POI,
    FAVORITE
}
