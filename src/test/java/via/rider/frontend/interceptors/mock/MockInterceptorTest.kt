package via.rider.frontend.interceptors.mock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import via.backend.RiderBackend

@RunWith(RobolectricTestRunner::class)
class MockInterceptorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val baseUrl = RiderBackend.start()
    private val client = OkHttpClient.Builder().addInterceptor(MockInterceptor(app)).build()

    private fun post(path: String, body: String = "{}") = client.newCall(
        Request.Builder().url(baseUrl + path.removePrefix("/")).post(body.toRequestBody("application/json".toMediaType())).build()
    ).execute()

    @Test
    fun mockedPathIsAnsweredFromAssets() {
        val asset = app.assets.open("mocks/http_mock_leg_details_utah_intermodal_proposal.json").bufferedReader().use { it.readText() }
        post("/trip/legs_details").use { response ->
            assertEquals(200, response.code)
            assertEquals(asset, response.body!!.string())
        }
    }

    @Test
    fun otherPathsPassThroughToTheServer() {
        post("/ops/rider/feature_toggles/get", """{"supported_payment_methods":["CREDIT_CARD"]}""").use { response ->
            assertEquals(200, response.code)
            assertTrue(response.body!!.string().contains("feature_toggles"))
        }
        // the server's own answer, not the mock one: the mock mode would have answered 200 without asking it
        post("/ops/rider/feature_toggles/get").use { assertEquals(400, it.code) }
    }
}
