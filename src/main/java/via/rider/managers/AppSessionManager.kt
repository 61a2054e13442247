package via.rider.managers

import via.rider.frontend.entity.rider.PlusOneType

/**
 * What the rider chose during this use of the app, dropped when the session or the city changes.
 */
class AppSessionManager private constructor() : ConcessionPlusOneResponseManager() {
    private var cityId: Long? = null

    /**
     * Passenger types belong to a city, so the choice is dropped when the city changes.
     */
    fun updateCity(cityId: Long?) {
        if (this.cityId != cityId) {
            this.cityId = cityId
            clear()
        }
    }

    fun resetSession() {
        clear()
    }

    companion object {
        private val instance = AppSessionManager()

        @JvmStatic
        fun getInstance(): AppSessionManager = instance

        @JvmStatic
        fun countPassengers(plusOneTypes: List<PlusOneType>?): Int = plusOneTypes.orEmpty().sumOf { it.currentPassengersCount }
    }
}
