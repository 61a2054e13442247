/*
 * Renders PlexHeader inside ViaDesignSystemTheme in a Robolectric activity and checks that its
 * text nodes hold exactly the title and then the subtitle.
 */
package com.pelvevan.design_system

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.style.TextAlign
import com.pelvevan.design_system.atom.PlexHeader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlexHeaderTest {
    @Test
    fun headerShowsTitleAndSubtitleInTheTheme() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ViaDesignSystemTheme {
                PlexHeader(title = "Your ride", subtitle = "Arrives in 4 min", titleAlign = TextAlign.Center)
            }
        }
        // Runs the queued main-thread work so the composition has happened before the semantics
        // tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The content frame's first child is the compose view, and that view's own first child is
        // the root that exposes the semantics owner.
        val root = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content))
            .getChildAt(0).let { (it as android.view.ViewGroup).getChildAt(0) as ViewRootForTest }
        // With merging off, each composable's text stays on its own node, and flatMap gathers
        // every node's text list in tree order.
        val texts = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
        assertEquals(listOf("Your ride", "Arrives in 4 min"), texts)
    }
}
