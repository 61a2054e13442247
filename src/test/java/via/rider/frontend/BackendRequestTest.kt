/*
 * Sends a rider configuration request to the backend started before each test and checks which
 * listener gets the result. A body the request can parse goes to the success listener. An error
 * body goes to the error listener as its own error class. send stores whatever arrives in response
 * or error and waits until one of them is set, so a test that sends twice must clear both fields
 * in between.
 */
package via.rider.frontend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import via.backend.RiderBackend
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.error.AuthError
import via.rider.frontend.error.TException
import via.rider.frontend.request.GetRiderConfigurationRequest
import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.idleUntil
import via.rider.infra.frontend.error.APIError

@RunWith(RobolectricTestRunner::class)
class BackendRequestTest {
    private var response: GetRiderConfigurationResponse? = null
    private var error: APIError? = null

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    private fun send(whoAmI: WhoAmI?, cityId: Long?) {
        // The two lambdas are the success and error listeners; each only writes its field, so the
        // result is read after the wait below.
        GetRiderConfigurationRequest(whoAmI, cityId, null, listOf("rides"), { response = it }, { error = it }, false).send()
        // The condition is met as soon as either listener has run.
        idleUntil { response != null || error != null }
    }

    @Test
    fun configurationIsSentAndParsed() {
        send(WhoAmI(7, "token"), null)
        assertNull(error)
        assertEquals(true, response!!.appConfigurationMap!!.isSwapAddressEnabled)
        assertTrue(response!!.isInboxEnabled)
    }

    @Test
    fun errorBodiesReachTheErrorListenerAsTheirClass() {
        // A rider id with an empty token is answered with an error body that arrives as AuthError.
        send(WhoAmI(7, ""), null)
        assertTrue("got $error", error is AuthError)
        // Both fields are cleared so that the next wait does not return at once on the first
        // send's result.
        error = null; response = null
        // With no credentials, city 999 is answered as a TException.
        send(null, 999)
        assertTrue("got $error", error is TException)
    }
}
