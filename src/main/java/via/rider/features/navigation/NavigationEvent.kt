package via.rider.features.navigation

/**
 * A screen a view model asks its activity to open.
 */
sealed class NavigationEvent
