package via.rider.features.timeslots

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import via.rider.util.TestTags

/**
 * The merged semantics nodes of every composition on [activity]'s screen, laid out first (nothing draws the views
 * here, and drawing is where a composition lays out what changed).
 */
internal fun composeNodes(activity: Activity): List<SemanticsNode> {
    fun roots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
    return roots(activity.window.decorView).flatMap {
        it.measureAndLayoutForTest()
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }
}

internal fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts shown on [activity]'s compositions. */
internal fun composeTexts(activity: Activity): List<String> = composeNodes(activity).flatMap { it.texts() }

/** The descriptions (what TalkBack reads) of [activity]'s compositions. */
internal fun composeDescriptions(activity: Activity): List<String> =
    composeNodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

/** Clicks the clickable node showing [text]; false when none shows it. */
internal fun clickText(activity: Activity, text: String): Boolean = clickNode(activity) { text in it.texts() }

/** Clicks the clickable node whose description (what TalkBack reads) starts with [prefix]; false when none. */
internal fun clickDescribed(activity: Activity, prefix: String): Boolean =
    clickNode(activity) { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(prefix) } }

/** Taps the proposals footer's book button; false while it is not shown, has no room on screen or is disabled. */
internal fun clickBookRide(activity: Activity): Boolean =
    clickNode(activity) { it.config.getOrNull(SemanticsProperties.TestTag) == TestTags.addPrefix("proposalBookRide") && !it.boundsInRoot.isEmpty }

// Only placed nodes count: a copy composed just to be measured is not on screen.
private fun clickNode(activity: Activity, match: (SemanticsNode) -> Boolean): Boolean {
    val node = composeNodes(activity).firstOrNull {
        match(it) && it.layoutInfo.isPlaced && it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config
    }
        ?: return false
    node.config[SemanticsActions.OnClick].action!!.invoke()
    return true
}
