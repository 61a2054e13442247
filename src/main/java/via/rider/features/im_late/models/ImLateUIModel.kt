package via.rider.features.im_late.models

/**
 * The warning that the rider may miss a connection, with the icon to show beside it.
 */
data class ImLateUIModel(
    val message: String,
    val icon: String?,
)
