package via.rider.components.components.homescreen_passengers

/**
 * What the home screen's passenger row shows.
 */
sealed class PassengerRowState

data class PassengerRowStateVisible(val passengersText: String) : PassengerRowState()

class PassengerRowStateHidden : PassengerRowState()
