package via.rider.managers

import androidx.lifecycle.LiveData

/**
 * The passenger count of the next ride, the rider included, as the proposal footer shows it.
 */
class CountersManager private constructor() {

    val count: LiveData<Int> = AppSessionManager.getInstance().passengerCount

    companion object {
        private val instance = CountersManager()

        @JvmStatic
        fun getInstance(): CountersManager = instance
    }
}
