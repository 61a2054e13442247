/*
 * Builds ExtraPassengersViewModel on a bare FragmentActivity and calls requestPassengersTypes as a
 * signed-out rider, checking which of the model's two error flows receives the failure. setUp
 * starts the backend and resets the session before each test, so the test begins with no order
 * parameters. load waits until either the response or the error callback has fired and returns
 * both, so one of the pair is null.
 */
package via.rider.components.passengers

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import via.backend.RiderBackend
import via.rider.frontend.response.GetPassengersTypesResponse
import via.rider.idleUntil
import via.rider.infra.frontend.error.APIError
import via.rider.infra.interfaces.ActionCallback
import via.rider.managers.AppSessionManager
import via.rider.repository.repository.RepositoriesContainer

/**
 * The passengers step's error path: the types request of a signed-out rider fails and the error goes to the idle screen. No view
 * reaches it (a signed-out rider cannot schedule, so never opens the home map's passengers step); the rest of the step
 * is in HomePassengersTest.
 */
@RunWith(RobolectricTestRunner::class)
class ExtraPassengersTest {
    private lateinit var activity: FragmentActivity
    private lateinit var model: ExtraPassengersViewModel

    @Before
    fun setUp() {
        RiderBackend.start()
        // Resetting the session is what lets the final check expect getOrderParams to be null.
        AppSessionManager.getInstance().resetSession()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        model = ViewModelProvider(activity)[ExtraPassengersViewModel::class.java]
    }

    private fun load(): Pair<GetPassengersTypesResponse?, APIError?> {
        var response: GetPassengersTypesResponse? = null
        var error: APIError? = null
        // The first ActionCallback is ignored. Only the response lambda and the error callback are
        // recorded.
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
    fun signedOutRiderGetsTheErrorOnTheIdleScreen() {
        // Clearing the stored credentials is what makes the passenger types request fail.
        RepositoriesContainer.getInstance().credentialsRepository.clearCredentials()
        val idleErrors = mutableListOf<APIError>()
        val bookingErrors = mutableListOf<APIError>()
        // Both collectors start before load, so an error emitted during loading reaches whichever
        // flow it is sent to.
        activity.lifecycleScope.launch { model.idleErrors.collect { idleErrors += it } }
        activity.lifecycleScope.launch { model.bookingFlowErrors.collect { bookingErrors += it } }
        val error = load().second
        idleUntil { idleErrors.isNotEmpty() }
        // The idle flow received exactly one error, the same one passed to the error callback,
        // while the booking flow received none.
        assertEquals(listOf(error), idleErrors)
        assertTrue(bookingErrors.isEmpty())
        assertNull(AppSessionManager.getInstance().getOrderParams())
    }
}
