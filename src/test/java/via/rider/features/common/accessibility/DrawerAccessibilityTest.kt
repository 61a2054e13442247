package via.rider.features.common.accessibility

import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.timeslots.clickText
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState

/**
 * With a screen reader on, the home views a drawer or the expanded address sheet covers leave the
 * accessibility tree while it is open and come back when it closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class DrawerAccessibilityTest {

    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun viewsUnderTheOpenDrawerOrTheExpandedSheetAreHiddenFromTheScreenReader() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val map = startHomeMap().also { controller = it }.get()
        val toolbar = map.findViewById<View>(R.id.proposalView)!!
        val mapView = map.findViewById<View>(R.id.mapView)!!
        val location = map.findViewById<View>(R.id.locationButton)!!
        runUntil { location.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_YES }

        // The home sheet's schedule button opens the time-slot picker in the drawer over the bottom of the map.
        runUntil { clickText(map, map.getString(R.string.scheduler_now)) }
        val router = DrawerEntryPoint.drawerOf(map)
        runUntil { router.drawersStates.value.height > 0 && location.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        // The address sheet is on screen under the expanded drawer, so the helper hides every tagged home
        // view, the toolbar at the top too.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, toolbar.importantForAccessibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, mapView.importantForAccessibility)

        // Closed again: the views come back.
        router.show(DrawerScreen.Closed)
        runUntil { location.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_YES }
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, toolbar.importantForAccessibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, mapView.importantForAccessibility)

        val machine = TripStateMachine.getInstance()
        StandInMap.current().dragTo(LatLng(38.6300, -90.2000))
        runUntil { (machine.state.payload as IdleStatePayload).originAddress?.latitude == 38.63 && machine.state.javaClass == SetOriginState::class.java }
        // Confirming the pickup expands the address sheet over the map for the drop-off's search.
        map.findViewById<View>(R.id.originConfirmButton).performClick()
        runUntil { mapView.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, location.importantForAccessibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, toolbar.importantForAccessibility)

        // The sheet's collapse arrow gives the map back.
        map.findViewById<View>(R.id.ivCollapseAddressView).performClick()
        runUntil { mapView.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_YES }
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, location.importantForAccessibility)
    }
}

/** Without a screen reader the helper leaves the home views as they are, drawer open or not. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class DrawerAccessibilityOffTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun withoutAScreenReaderTheDrawerChangesNothing() {
        val map = startHomeMap().also { controller = it }.get()
        val location = map.findViewById<View>(R.id.locationButton)!!
        runUntil { location.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_YES }
        runUntil { clickText(map, map.getString(R.string.scheduler_now)) }
        val router = DrawerEntryPoint.drawerOf(map)
        runUntil { router.drawersStates.value.height > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, location.importantForAccessibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, map.findViewById<View>(R.id.proposalView)!!.importantForAccessibility)
    }
}
