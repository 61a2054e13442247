package via.rider.model

/**
 * Whether the rider using the app is signed in.
 */
enum class RiderStatus {
    LOGGED_OUT,
    LOGGED_IN,
}
