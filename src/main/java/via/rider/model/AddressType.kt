package via.rider.model

/**
 * Which address the rider is working on: the pickup, the drop-off or a favorite being saved.
 */
enum class AddressType {
    PICKUP,
    DROPOFF,
    FAVORITE,
}
