package via.rider.util

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.GoogleApiClient
import java.util.Locale
import java.util.concurrent.Executors
import via.rider.exception.GeocodeException
import via.rider.frontend.entity.location.City
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.model.AddressType
import via.rider.model.SerializableSuggestion

/**
 * Address search with the platform geocoder, off the main thread; callbacks come on the main
 * thread.
 */
object AddressSuggestionsUtils {
    private const val MAX_RESULTS = 5

    /**
     * Half the side, in degrees, of the box around the rider that results are searched in first.
     */
    private const val NEARBY_DEGREES = 0.5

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
        val geocoder = Geocoder(context.applicationContext, Locale.getDefault())
        executor.execute {
            val addresses = runCatching { search(geocoder, query, city, userLocation) }.getOrDefault(emptyList())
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
        if (favorite != null && favorite.latLng.isValid()) {
            callback.onSuccess(suggestion)
            return
        }
        val text = favorite?.fullAddress ?: favorite?.description
        if (text.isNullOrEmpty()) {
            callback.onError(GeocodeException("No address to look up for place ${suggestion.placeId}", null))
            return
        }
        val geocoder = Geocoder(context.applicationContext, Locale.getDefault())
        executor.execute {
            val outcome = runCatching { search(geocoder, text, null, null).firstOrNull() }
            mainHandler.post {
                val address = outcome.getOrNull()
                when {
                    address != null -> callback.onSuccess(SerializableSuggestion(address, suggestion.placeId, suggestion.dataSource))
                    else -> callback.onError(outcome.exceptionOrNull() ?: GeocodeException("Failed to turn $text into lat lng", null))
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun search(geocoder: Geocoder, query: String, city: City?, userLocation: ViaLatLng?): List<Address> {
        if (userLocation != null) {
            val nearby = geocoder.getFromLocationName(
                query, MAX_RESULTS,
                userLocation.lat - NEARBY_DEGREES, userLocation.lng - NEARBY_DEGREES,
                userLocation.lat + NEARBY_DEGREES, userLocation.lng + NEARBY_DEGREES,
            )
            if (!nearby.isNullOrEmpty()) return nearby
        }
        val anywhere = geocoder.getFromLocationName(query, MAX_RESULTS)
        if (!anywhere.isNullOrEmpty() || city?.name.isNullOrEmpty()) return anywhere.orEmpty()
        return geocoder.getFromLocationName("$query, ${city?.name}", MAX_RESULTS).orEmpty()
    }
}
