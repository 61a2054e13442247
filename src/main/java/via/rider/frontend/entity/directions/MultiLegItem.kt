package via.rider.frontend.entity.directions

/**
 * A row of the multi-leg list: a leg, or the requested pickup (root) or drop-off (end) row.
 */
data class MultiLegItem(
    val leg: MultiLeg? = null,
    val isLive: Boolean = false,
    val isRoot: Boolean = false,
    val isEnd: Boolean = false,
    val customTitle: String? = null,
) {
    val multiLeg: MultiLeg? get() = leg
    val isHeader: Boolean get() = isRoot
    val isFooter: Boolean get() = isEnd
    val requestedTitle: String? get() = customTitle
    val isLiveEta: Boolean get() = isLive
}
