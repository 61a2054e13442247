package via.rider.features.zoom_button.model.type

/**
 * What the map frames while proposals are shown.
 */
enum class ProposalZoomType {
    ORIGIN_PICKUP,
    ORIGIN_DESTINATION,
}
