package via.rider.features.navigation

/**
 * Opens another app at [appUrl] when one handles it, else [webUrl] in the browser.
 */
data class ExternalLinkNavigationEvent(
    val appUrl: String?,
    val webUrl: String?,
) : NavigationEvent()
