/*
 * Turns a passenger count into a localized plural label, optionally leaving the rider out of the
 * count.
 */
package via.rider.util.passengers

import com.ridewithvia.lou.saintlouis.R
import via.rider.ViaRiderApplication

object PassengersUtil {

    /**
     * "3 passengers"; with [extraOnly] the rider is not counted ("2 passengers").
     */
    @JvmStatic
    fun getPassengersDescription(passengerCount: Int, extraOnly: Boolean): String {
        // With extraOnly, a count of 0 gives 0, not -1.
        val count = if (extraOnly) (passengerCount - 1).coerceAtLeast(0) else passengerCount
        return ViaRiderApplication.getInstance().resources.getQuantityString(R.plurals.numberOfPassengers, count, count)
    }
}
