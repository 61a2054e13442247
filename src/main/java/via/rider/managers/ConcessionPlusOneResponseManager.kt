package via.rider.managers

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import via.rider.frontend.entity.rider.PlusOneType
import via.rider.frontend.response.GetPassengersTypesResponse

/**
 * The passengers and items the rider chose for the next ride, out of the types the server offers.
 */
open class ConcessionPlusOneResponseManager {
    private var orderParams: GetPassengersTypesResponse? = null
    private var savedOrderParams: GetPassengersTypesResponse? = null
    private val plusOneCount = MutableLiveData(0)

    /**
     * The rider counts as one passenger until types are chosen.
     */
    val passengerCount = MutableLiveData(1)

    /**
     * The chosen passengers beyond the rider, as sent with proposal requests.
     */
    val concessionDetails: List<PlusOneType>
        get() = selectedPlusOnes()

    fun getOrderParams(): GetPassengersTypesResponse? = orderParams

    fun getSavedOrderParams(): GetPassengersTypesResponse? = savedOrderParams

    /**
     * Takes the types with the counts being chosen; [save] makes their counts the ride's passengers
     * and keeps them for the next time the step opens. Called on the main thread.
     */
    fun updateOrderParams(response: GetPassengersTypesResponse?, save: Boolean) {
        orderParams = response
        if (save) {
            savedOrderParams = response
            updatePassengersCount(AppSessionManager.countPassengers(response?.plusOneTypesPassengers))
        }
    }

    /**
     * The ride's passengers, the rider included; called on the main thread.
     */
    fun updatePassengersCount(passengers: Int) {
        passengerCount.value = maxOf(passengers, 1)
        plusOneCount.value = maxOf(passengers - 1, 0)
    }

    fun plusOneCount(): LiveData<Int> = plusOneCount

    fun getPassengersCount(): Int = passengerCount.value ?: 1

    fun getPlusOneTypesItemsCount(): Int = AppSessionManager.countPassengers(orderParams?.plusOneTypesItems)

    fun selectedPlusOnes(): List<PlusOneType> = orderParams?.allPlusOneTypes.orEmpty().filter { it.currentPassengersCount > 0 }

    fun getSelectedConcessions(): List<PlusOneType> = selectedPlusOnes()

    protected fun clear() {
        orderParams = null
        savedOrderParams = null
        if (Looper.myLooper() == Looper.getMainLooper()) {
            passengerCount.value = 1
            plusOneCount.value = 0
        } else {
            passengerCount.postValue(1)
            plusOneCount.postValue(0)
        }
    }
}
