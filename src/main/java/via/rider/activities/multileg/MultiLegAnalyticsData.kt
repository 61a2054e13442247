package via.rider.activities.multileg

import via.rider.frontend.entity.intermodal.InterModalData

/**
 * What the trip details analytics say about the proposal or ride shown.
 */
data class MultiLegAnalyticsData(
    val rideId: Long? = null,
    val requestId: String? = null,
    val proposalUuid: String? = null,
    val proposalId: Long? = null,
    val proposalPosition: Int? = null,
    val proposalType: String? = null,
    val interModalData: InterModalData? = null,
)
