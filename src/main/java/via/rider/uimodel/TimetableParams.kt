package via.rider.uimodel

import com.google.android.gms.maps.model.LatLng

/**
 * What a station timetable is loaded for. selectedTime is in epoch milliseconds and
 * walkingTimeToWlp, the walk to the station, in seconds.
 */
data class TimetableParams(
    val externalId: String?,
    val poiLatLng: LatLng?,
    val poiLatLngSecond: LatLng?,
    val selectedTime: Long,
    val walkingTimeToWlp: Long?,
)
