/*
 * Builds a geocoding GET to Google's Geocoding API, answered as a GoogleGeocodeResponse.
 * createRequest wraps the held address, key and context in a BaseRequest. Its createHttpRequest
 * ignores its baseUrl and mapper and builds the URL from the app's Google APIs base. The context
 * stays referenced for as long as the request object is.
 */
package via.rider.frontend.request.google

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import via.rider.AppContainer
import via.rider.frontend.response.GoogleGeocodeResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.utils.LocaleUtils

/**
 * Turns an address text into places with Google's Geocoding API.
 */
class GeocodeRequest(
    private val context: Context,
    private val address: String,
    private val apiKey: String,
) {
    fun createRequest(
        responseListener: ResponseListener<GoogleGeocodeResponse>?,
        errorListener: ErrorListener?,
    ): BaseRequest<GoogleGeocodeResponse> =
        object : BaseRequest<GoogleGeocodeResponse>(GoogleGeocodeResponse::class.java, responseListener, errorListener) {
            override val path: String = "/maps/api/geocode/json"

            override fun createHttpRequest(baseUrl: String, objectMapper: ObjectMapper): Request {
                // The base URL and the language are read each time the HTTP request is built.
                // addQueryParameter percent-escapes the address, so a space or & in it stays
                // inside its one parameter.
                val url = (AppContainer.getInstance().googleApisUrl + path).toHttpUrl().newBuilder()
                    .addQueryParameter("address", address)
                    .addQueryParameter("language", LocaleUtils.getLocale(context))
                    .addQueryParameter("key", apiKey)
                    .build()
                return Request.Builder().url(url).get().build()
            }
        }
}
