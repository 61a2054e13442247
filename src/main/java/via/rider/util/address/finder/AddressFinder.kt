package via.rider.util.address.finder

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import via.rider.exception.GeocodeException
import via.rider.frontend.entity.google.Geometry
import via.rider.model.AddressEntity

/**
 * Finds the street address of a point with the platform geocoder, off the main thread; results
 * and errors are delivered on the main thread.
 */
class AddressFinder(context: Context, private val options: FinderOptions) {
    private val geocoder = Geocoder(context.applicationContext, Locale.getDefault())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun find(request: FinderRequest, onResult: (FinderResult) -> Unit, onError: (Throwable) -> Unit) {
        find(request, onResult, onError, options.useCache)
    }

    /**
     * With [sendOnlyIfNeeded], a point looked up before is answered from memory even when the
     * options do not use the cache.
     */
    fun findAddress(
        request: FinderRequest,
        onResult: (FinderResult) -> Unit,
        onError: (Throwable) -> Unit,
        sendOnlyIfNeeded: Boolean,
    ) {
        find(request, onResult, onError, options.useCache || sendOnlyIfNeeded)
    }

    private fun find(request: FinderRequest, onResult: (FinderResult) -> Unit, onError: (Throwable) -> Unit, useCache: Boolean) {
        val key = cacheKey(request)
        if (useCache) {
            cache[key]?.let { cached ->
                onResult(cached)
                return
            }
        }
        executor.execute {
            val outcome = runCatching { lookUp(request) }
            mainHandler.post {
                outcome
                    .onSuccess { result ->
                        cache[key] = result
                        onResult(result)
                    }
                    .onFailure(onError)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun lookUp(request: FinderRequest): FinderResult {
        val address = geocoder.getFromLocation(request.latLng.latitude, request.latLng.longitude, 1)?.firstOrNull()
            ?: throw GeocodeException("No address found at ${request.latLng}", null)
        return FinderResult(toAddressEntity(address, request), locationType(address))
    }

    private fun toAddressEntity(address: Address, request: FinderRequest): AddressEntity {
        val street = listOfNotNull(address.subThoroughfare, address.thoroughfare).joinToString(" ").ifEmpty { null }
            ?: address.featureName
            ?: address.getAddressLine(0)
        return AddressEntity(street, address.locality).apply {
            fullAddress = if (address.maxAddressLineIndex >= 0) address.getAddressLine(0) else street
            name = address.featureName
            latitude = request.latLng.latitude
            longitude = request.latLng.longitude
        }
    }

    /**
     * A house number makes the address exact; otherwise it only approximates the point.
     */
    private fun locationType(address: Address): Geometry.GoogleLocationType =
        if (address.subThoroughfare != null) Geometry.GoogleLocationType.ROOFTOP else Geometry.GoogleLocationType.APPROXIMATE

    private fun cacheKey(request: FinderRequest): String =
        String.format(Locale.US, "%.5f,%.5f,%s", request.latLng.latitude, request.latLng.longitude, request.addressType)

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
        val cache = ConcurrentHashMap<String, FinderResult>()
    }
}
