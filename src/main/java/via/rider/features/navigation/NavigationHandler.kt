/*
 * Turns navigation events into ACTION_VIEW intents, and treats a missing handling app as a failed
 * open rather than a crash.
 */
package via.rider.features.navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import javax.inject.Inject

/**
 * Opens what a [NavigationEvent] asks for.
 */
class NavigationHandler @Inject constructor() {

    fun handleNavigation(activity: Activity, event: NavigationEvent?) {
        when (event) {
            is ExternalLinkNavigationEvent -> {
                // A null appUrl, or no app that handles it, falls through to webUrl; if that also
                // fails, nothing is opened.
                val opened = event.appUrl?.let { open(activity, it) } ?: false
                if (!opened) event.webUrl?.let { open(activity, it) }
            }

            is TicketsWebNavigationEvent -> event.webVerificationResponse.url?.let { open(activity, it) }
            // A null event is ignored.
            null -> Unit
        }
    }

    /**
     * Returns true only when an activity was started; only ActivityNotFoundException is caught.
     */
    private fun open(activity: Activity, url: String): Boolean = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
