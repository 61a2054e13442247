/*
 * Builds and starts intents for other apps. Most launches go through the private start, which logs
 * instead of throwing when no app can handle the intent. openAppOrUrl picks the first usable
 * target in turn: an installed app, the given url, then the store page.
 */
package via.rider.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.Optional

/**
 * Intents that leave the app: mail, sharing, links, other apps and the store page.
 */
object EmailIntentUtils {
    private val LOGGER = ViaLogger.getLogger(EmailIntentUtils::class.java)

    /**
     * A mail to support; the body ends with the rider id and [feedbackInfo].
     */
    @JvmStatic
    fun createFeedbackIntent(credentials: Optional<WhoAmI>, subject: String?, feedbackInfo: String?): Intent {
        val body = buildString {
            // Two blank lines open the body so the rider writes above the appended details.
            append("\n\n")
            credentials.getOrNull()?.let { append("Rider id: ").append(it.id).append('\n') }
            feedbackInfo?.let { append(it) }
        }
        // ACTION_SENDTO with a mailto: uri lets only email apps answer.
        return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject.orEmpty())
            .putExtra(Intent.EXTRA_TEXT, body)
    }

    @JvmStatic
    fun shareText(activity: Activity, text: String?) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // Started directly rather than through start, so an ActivityNotFoundException here reaches
        // the caller.
        activity.startActivity(Intent.createChooser(intent, null))
    }

    @JvmStatic
    fun openEmailApp(activity: Activity) {
        val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        start(activity, intent)
    }

    /**
     * Opens the installed app [packageName]; otherwise, or without a package, opens [url].
     */
    @JvmStatic
    fun openAppOrUrl(context: Context, packageName: String?, url: String?) {
        // An empty package name never asks the package manager for a launch intent.
        val launchIntent = packageName?.takeIf { it.isNotEmpty() }
            ?.let { context.packageManager.getLaunchIntentForPackage(it) }
        when {
            launchIntent != null -> start(context, launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            !url.isNullOrEmpty() -> start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Reached when the package is not installed and there is no url; when the package is
            // null as well, nothing is started.
            packageName != null -> openStorePage(context, packageName)
        }
    }

    @JvmStatic
    fun openUrl(context: Context, packageName: String?, url: String?) {
        openAppOrUrl(context, packageName, url)
    }

    /**
     * The store page of this app.
     */
    @JvmStatic
    fun openStorePage(context: Context) {
        openStorePage(context, context.packageName)
    }

    private fun openStorePage(context: Context, packageName: String) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Prefers an installed store app via the market scheme, else opens the web page of the
        // same listing.
        if (market.resolveActivity(context.packageManager) != null) {
            start(context, market)
        } else {
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * False only when Google Play services, which the map needs, is disabled or not genuine on this
     * device.
     */
    @JvmStatic
    fun isMapEnabled(context: Context): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Any other status, such as a missing or outdated service, still counts as enabled.
        return status != ConnectionResult.SERVICE_DISABLED && status != ConnectionResult.SERVICE_INVALID
    }

    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only this exception is caught; the call then returns as if the launch happened.
            LOGGER.error("No activity for $intent", e)
        }
    }
}
