/*
 * Drives one launch end to end under Robolectric with native graphics. The launcher class is read
 * from the package's launch intent rather than named, the splash is built and idled until it
 * finishes, and the intent it started is asserted to target MapActivity and then used to build the
 * map. The test waits for the state machine to leave its loading state, checks which state it
 * reached, then walks the window's view tree for visible texts and draws it into a PNG.
 */
package via.rider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import via.backend.RiderBackend
import via.rider.activities.MapActivity
import via.rider.statemachine.TripStateMachine

/**
 * Starts the app as a phone would: the launcher activity from the manifest's launcher intent, then
 * the screen it opens (the home map), against the backend stand-in. Prints the texts on screen and
 * writes a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesShadow::class])
class StartExample {
    @Test
    fun launcherOpensTheMap() {
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MapActivity::class.java.name, next.component!!.className)

        val controller = Robolectric.buildActivity(MapActivity::class.java, next).setup()
        val map = controller.get()
        // Only the first state after loading is checked; any state other than
        // OriginMapReadyAndMovingState fails the test.
        idleUntil { TripStateMachine.getInstance().state.javaClass.simpleName != "MapLoadingState" }
        assertEquals("OriginMapReadyAndMovingState", TripStateMachine.getInstance().state.javaClass.simpleName)
        val root = map.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("SCREEN ${map.javaClass.simpleName}: $texts")
        val screenshot = File("target/screenshots/start.png")
        screenshot.parentFile.mkdirs()
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height when the decor
        // view has no size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${screenshot.absolutePath}")
        // Runs the map through pause, stop and destroy so its lifecycle ends inside the test.
        controller.pause().stop().destroy()
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        // Hidden views and blank texts are skipped, and the walk is depth-first, so texts are
        // collected in tree order.
        if (view is TextView && view.isShown && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
