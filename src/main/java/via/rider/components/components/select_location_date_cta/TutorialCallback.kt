package via.rider.components.components.select_location_date_cta

/**
 * What the tutorial overlay reports: the highlighted target was tapped, or the tip was dismissed.
 */
class TutorialCallback(
    val onTargetClicked: () -> Unit = {},
    val onDismissed: () -> Unit = {},
)
