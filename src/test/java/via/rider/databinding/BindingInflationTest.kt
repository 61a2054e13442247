/*
 * Inflates each generated binding class in a fixed list through its static inflate(LayoutInflater)
 * method. The inflater comes from a fully set-up MapActivity, so the layouts resolve against the
 * activity's theme. For every binding it checks the root and each public, non-static View field by
 * reflection.
 */
package via.rider.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.databinding.ViewDataBinding
import java.lang.reflect.Modifier
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity

/**
 * Every binding inflates its layout inside the running home map, custom views included, and holds each view it
 * names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class BindingInflationTest {
    @Test
    fun eachBindingInflatesWithItsViews() {
        RiderBackend.start()
        // setup() runs the activity through create, start, resume and visible before its inflater
        // is used.
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val inflater = LayoutInflater.from(activity)
        val bindings = listOf(
            BookingDetailsSkeletonViewBinding::class.java, ExtraPassengersViewBinding::class.java, HeaderBinding::class.java,
            LegItemBinding::class.java, LegPreviewItemBinding::class.java, MapActivityBinding::class.java,
            MultiLegDetailsViewBinding::class.java, MultiLegPriceItemBinding::class.java, MultiLegTopSummaryBinding::class.java,
            PickupDropoffBottomLayoutBinding::class.java, PriceSummaryBinding::class.java,
            PublicTransportLineDetailsBinding::class.java, PublicTransportationTimetableBottomLayoutBinding::class.java,
            TimetableViewBinding::class.java, ToolbarLayoutBinding::class.java,
        )
        for (bindingClass in bindings) {
            // invoke(null, ...) works because inflate is static. An exception thrown during
            // inflation reaches the test wrapped in InvocationTargetException.
            val binding = bindingClass.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewDataBinding
            assertNotNull(bindingClass.simpleName, binding.root)
            // Class.fields lists only public fields, inherited ones included. Static fields are
            // dropped because get(binding) below reads per-instance views.
            val views = bindingClass.fields.filter { View::class.java.isAssignableFrom(it.type) && !Modifier.isStatic(it.modifiers) }
            // Stops a binding with no view fields from passing the per-field check vacuously.
            assertTrue(bindingClass.simpleName, views.isNotEmpty())
            views.forEach { assertNotNull("${bindingClass.simpleName}.${it.name}", it.get(binding)) }
        }
    }
}
