package via.rider.model

/**
 * What the map's centering button centers on: the rider's location or the shown route.
 */
enum class CenteringButtonType {
    LOCATION,
    ROUTE,
}
