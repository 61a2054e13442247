package via.rider.features.timeslots.state

/**
 * The timeslot methods the rider can pick again, and the one picked.
 */
sealed class TimeslotsState {
    object Loading : TimeslotsState()
    data class Loaded(val methods: List<String>, val selectedMethod: String?) : TimeslotsState()
    data class Error(val throwable: Throwable) : TimeslotsState()
}
