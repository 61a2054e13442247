package via.rider.activities.multileg

import via.rider.frontend.entity.intermodal.InterModalData
import java.io.Serializable

/**
 * What the multi-leg details view opens with: the proposal, its place in the list, its expiry timer
 * (seconds), the heartbeat delay, the request and the screen it was opened from.
 */
data class MultiLegBottomViewData(
    val proposalUuid: String?,
    val interModalData: InterModalData?,
    val proposalType: String?,
    val proposalId: Long?,
    val proposalPosition: Int,
    val timerDurationSeconds: Double?,
    val timerRemainsSeconds: Long,
    val heartBeatDelay: Int?,
    val requestId: String?,
    val source: String?,
    val canShowRoute: Boolean,
) : Serializable
