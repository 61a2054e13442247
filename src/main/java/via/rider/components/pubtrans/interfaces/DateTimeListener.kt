package via.rider.components.pubtrans.interfaces

/**
 * Gives a time picker its current time and hears the time the rider picks (epoch milliseconds).
 */
interface DateTimeListener {
    val timestamp: Long

    fun onDateTimeSelected(timestamp: Long)
}
