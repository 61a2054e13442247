package via.rider.components.passengers

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.ridewithvia.lou.saintlouis.R
import via.backend.RiderBackend
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.response.GetPassengersTypesResponse
import via.rider.idleUntil
import via.rider.infra.frontend.error.APIError
import via.rider.infra.interfaces.ActionCallback
import via.rider.managers.AppSessionManager
import via.rider.repository.repository.RepositoriesContainer

@RunWith(RobolectricTestRunner::class)
class ExtraPassengersTest {
    private lateinit var activity: FragmentActivity
    private lateinit var model: ExtraPassengersViewModel

    @Before
    fun setUp() {
        RiderBackend.start()
        AppSessionManager.getInstance().resetSession()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        model = ViewModelProvider(activity)[ExtraPassengersViewModel::class.java]
    }

    private fun load(): Pair<GetPassengersTypesResponse?, APIError?> {
        var response: GetPassengersTypesResponse? = null
        var error: APIError? = null
        model.requestPassengersTypes(
            activity,
            ExtraPassengersViewModel.PassengersSource.IdleState,
            ActionCallback {},
            { response = it },
            ActionCallback { error = it },
        )
        idleUntil { response != null || error != null }
        return response to error
    }

    @Test
    fun passengersChosenWithinTheServerLimitsBecomeTheRidesPassengers() {
        RepositoriesContainer.getInstance().credentialsRepository.saveCredentials(WhoAmI(21, "token"))
        val types = load().first!!
        // the city toggles sent no items toggle, so only passengers are offered
        assertNull(types.plusOneTypesItems)
        assertEquals(types, AppSessionManager.getInstance().getOrderParams())

        var changes = 0
        val child = types.plusOneTypesPassengers!!.first { it.name == "Child" }
        val row = PassengerElementViewFactory(activity).create(child, ActionCallback { changes++ })
        val add = row.findViewById<View>(R.id.btnAddPassenger)
        row.setAddPassengersBtnEnabled(true)
        repeat(child.maxCount!!) { add.performClick() }
        row.setAddPassengersBtnEnabled(true)
        // the type's own maximum holds even while the total allows more
        assertFalse(add.isEnabled)
        assertEquals(child.maxCount, changes)
        assertEquals(child.maxCount, model.getPassengerCount())

        var done = false
        model.setPassengers(model.getPassengerCount(), { done = true }, true)
        assertTrue(done)
        assertEquals(child.maxCount, AppSessionManager.getInstance().getPassengersCount())
        assertEquals(child.maxCount!! - 1, AppSessionManager.getInstance().plusOneCount().value)
    }

    @Test
    fun signedOutRiderGetsTheErrorOnTheIdleScreen() {
        RepositoriesContainer.getInstance().credentialsRepository.clearCredentials()
        val idleErrors = mutableListOf<APIError>()
        val bookingErrors = mutableListOf<APIError>()
        activity.lifecycleScope.launch { model.idleErrors.collect { idleErrors += it } }
        activity.lifecycleScope.launch { model.bookingFlowErrors.collect { bookingErrors += it } }
        val error = load().second
        idleUntil { idleErrors.isNotEmpty() }
        assertEquals(listOf(error), idleErrors)
        assertTrue(bookingErrors.isEmpty())
        assertNull(AppSessionManager.getInstance().getOrderParams())
    }
}
