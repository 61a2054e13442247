package via.rider.uimodel

/**
 * What the line details screen asks for: a line, the departure time in epoch seconds and the
 * position of the rider's stop on the line.
 */
data class LineDetailsRequest(
    val lineId: String?,
    val timestamp: Long,
    val stopSequenceInLine: Int?,
)
