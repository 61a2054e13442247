package via.rider.features.extra_passengers.state

/**
 * Whether the rider may change the passengers from where the chip is shown.
 */
sealed interface PassengerActionState

object Enabled : PassengerActionState

object Disabled : PassengerActionState
