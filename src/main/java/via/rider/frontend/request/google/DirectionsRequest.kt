/*
 * Builds a walking-directions GET to Google's Directions API, answered as a
 * GoogleDirectionsResponse. createRequest wraps the held points and key in a BaseRequest. Its
 * createHttpRequest ignores the baseUrl and mapper it is given and builds the URL from the app's
 * Google APIs base instead.
 */
package via.rider.frontend.request.google

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import via.rider.AppContainer
import via.rider.frontend.response.GoogleDirectionsResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Asks Google's Directions API for the walk from [origin] to [destination].
 */
class DirectionsRequest(
    private val origin: LatLng,
    private val destination: LatLng,
    private val apiKey: String,
) {
    fun createRequest(
        responseListener: ResponseListener<GoogleDirectionsResponse>?,
        errorListener: ErrorListener?,
    ): BaseRequest<GoogleDirectionsResponse> =
        object : BaseRequest<GoogleDirectionsResponse>(GoogleDirectionsResponse::class.java, responseListener, errorListener) {
            override val path: String = "/maps/api/directions/json"

            override fun createHttpRequest(baseUrl: String, objectMapper: ObjectMapper): Request {
                // googleApisUrl is read each time the HTTP request is built, not when
                // createRequest runs. toHttpUrl throws IllegalArgumentException if the joined
                // string is not a valid http or https URL. Each point becomes "lat,lng" text, so
                // 32.08 and 34.78 give origin=32.08,34.78.
                val url = (AppContainer.getInstance().googleApisUrl + path).toHttpUrl().newBuilder()
                    .addQueryParameter("origin", "${origin.latitude},${origin.longitude}")
                    .addQueryParameter("destination", "${destination.latitude},${destination.longitude}")
                    .addQueryParameter("mode", "walking")
                    .addQueryParameter("key", apiKey)
                    .build()
                // This is a GET with no body, and the objectMapper goes unused because all input
                // sits in the query.
                return Request.Builder().url(url).get().build()
            }
        }
}
