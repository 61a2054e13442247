/*
 * Turns a typed query into Android Address objects by calling Google's geocode HTTP endpoint with
 * the OkHttp client and JSON mapper from AppContainer. Both public entry points hand their work to
 * one single-thread executor, so lookups run one at a time in call order, and post the outcome
 * back through a main-looper Handler. search makes up to three geocode calls and stops at the
 * first that yields any address; geocode maps each response entry to an Address.
 */
package via.rider.util

import android.content.Context
import android.location.Address
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.GoogleApiClient
import com.ridewithvia.lou.saintlouis.R
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import via.rider.AppContainer
import via.rider.exception.GeocodeException
import via.rider.frontend.entity.location.City
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.GoogleGeocodeResponse
import via.rider.infra.utils.LocaleUtils
import via.rider.model.AddressType
import via.rider.model.SerializableSuggestion

/**
 * Address search with Google's Geocoding API, off the main thread; callbacks come on the main
 * thread.
 */
object AddressSuggestionsUtils {
    /**
     * Cap on addresses kept from one response, counted after entries without a formatted address
     * are dropped.
     */
    private const val MAX_RESULTS = 5

    /**
     * Half the side, in degrees, of the box around the rider that results are searched in first.
     */
    private const val NEARBY_DEGREES = 0.5

    /**
     * One worker shared by every lookup, so a slow request delays all those queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    interface SuggestionsCallback {
        fun onSuggestionsReceived(addresses: ArrayList<Address>)
    }

    interface PlaceDetailsCallback {
        fun onSuccess(addressSuggestion: SerializableSuggestion)

        fun onError(throwable: Throwable)
    }

    /**
     * Addresses matching [query]: near [userLocation] first, then anywhere, then within the city.
     * Always calls back, with an empty list when nothing is found or the lookup fails.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getAddressSuggestions(
        context: Context,
        query: String,
        city: City?,
        callback: SuggestionsCallback,
        addressType: AddressType,
        googleApiClient: GoogleApiClient?,
        userLocation: ViaLatLng?,
    ) {
        // Only the application context reaches the worker task, so the task holds no activity.
        val appContext = context.applicationContext
        executor.execute {
            // Any exception from search, HTTP and parse failures included, becomes an empty list,
            // so the callback always fires.
            val addresses = runCatching { search(appContext, query, city, userLocation) }.getOrDefault(emptyList())
            mainHandler.post { callback.onSuggestionsReceived(ArrayList(addresses)) }
        }
    }

    /**
     * A suggestion that already has its coordinates is complete; otherwise its address is looked
     * up.
     */
    @JvmStatic
    fun getPlaceDetails(context: Context, suggestion: SerializableSuggestion, callback: PlaceDetailsCallback) {
        val favorite = suggestion.serializableFavorite
        // A favorite with valid coordinates is returned at once, on the caller's thread, with no
        // network call.
        if (favorite != null && favorite.latLng.isValid()) {
            callback.onSuccess(suggestion)
            return
        }
        // fullAddress wins whenever it is non-null; an empty fullAddress is not replaced by
        // description and ends in onError.
        val text = favorite?.fullAddress ?: favorite?.description
        if (text.isNullOrEmpty()) {
            callback.onError(GeocodeException("No address to look up for place ${suggestion.placeId}", null))
            return
        }
        val appContext = context.applicationContext
        executor.execute {
            // Only the first address is kept, searched with no city and no location box.
            val outcome = runCatching { search(appContext, text, null, null).firstOrNull() }
            mainHandler.post {
                val address = outcome.getOrNull()
                // A thrown exception is passed on as is; an empty result gets a new
                // GeocodeException instead.
                when {
                    address != null -> callback.onSuccess(SerializableSuggestion(address, suggestion.placeId, suggestion.dataSource))
                    else -> callback.onError(outcome.exceptionOrNull() ?: GeocodeException("Failed to turn $text into lat lng", null))
                }
            }
        }
    }

    private fun search(context: Context, query: String, city: City?, userLocation: ViaLatLng?): List<Address> {
        // Example: a rider at 38.5,-90.25 gives bounds "38.0,-90.75|39.0,-89.75", a box one degree
        // on each side.
        if (userLocation != null) {
            val nearby = geocode(
                context, query,
                "${userLocation.lat - NEARBY_DEGREES},${userLocation.lng - NEARBY_DEGREES}|" +
                    "${userLocation.lat + NEARBY_DEGREES},${userLocation.lng + NEARBY_DEGREES}",
            )
            if (nearby.isNotEmpty()) return nearby
        }
        val anywhere = geocode(context, query, null)
        // The city-qualified query is tried only when the unbounded search found nothing and the
        // city has a non-empty name.
        if (anywhere.isNotEmpty() || city?.name.isNullOrEmpty()) return anywhere
        return geocode(context, "$query, ${city?.name}", null)
    }

    /** Google's Geocoding API: the places [query] names, within [bounds] ("swLat,swLng|neLat,neLng") first. */
    private fun geocode(context: Context, query: String, bounds: String?): List<Address> {
        // The bounds parameter is added only when given; the key comes from a string resource and
        // the language from LocaleUtils.
        val url = (AppContainer.getInstance().googleApisUrl + "/maps/api/geocode/json").toHttpUrl().newBuilder()
            .addQueryParameter("address", query)
            .apply { if (bounds != null) addQueryParameter("bounds", bounds) }
            .addQueryParameter("language", LocaleUtils.getLocale(context))
            .addQueryParameter("key", context.getString(R.string.google_maps_sdk_api))
            .build()
        val response = AppContainer.getInstance().okHttpClient.newCall(Request.Builder().url(url).get().build()).execute().use {
            // A non-success status throws, which getAddressSuggestions turns into an empty list
            // and getPlaceDetails into onError.
            if (!it.isSuccessful) throw GeocodeException("Geocoding failed with HTTP ${it.code} for $query", null)
            AppContainer.getInstance().objectMapper.readValue(it.body!!.string(), GoogleGeocodeResponse::class.java)
        }
        // Filtering runs before take, so up to five addresses with text are kept even when earlier
        // entries have none.
        return response.geocodedAddressList.orEmpty().filter { !it.formattedAddress.isNullOrEmpty() }.take(MAX_RESULTS).map { place ->
            // "<street line>, <city>[, ...]"
            val parts = place.formattedAddress!!.split(",").map { it.trim() }
            Address(Locale.getDefault()).apply {
                setAddressLine(0, place.formattedAddress)
                // With comma parts A, B, C, featureName is A and locality B; with a single part
                // locality stays null.
                featureName = parts[0]
                locality = parts.getOrNull(1)
                // Without geometry the Address gets no latitude or longitude.
                place.geometry?.location?.let {
                    latitude = it.lat
                    longitude = it.lng
                }
            }
        }
    }
}
