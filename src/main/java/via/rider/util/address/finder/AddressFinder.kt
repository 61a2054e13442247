/*
 * Reverse-geocodes a point. A call first checks a process-wide cache keyed by rounded coordinates
 * and address type. On a miss it runs the HTTP lookup on one shared background thread and posts
 * the result or error back to the main looper. Successful lookups are stored whether or not the
 * call used the cache, so later cached calls from any instance can reuse them. Failures are not
 * stored.
 */
package via.rider.util.address.finder

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import com.ridewithvia.lou.saintlouis.R
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import via.rider.AppContainer
import via.rider.exception.GeocodeException
import via.rider.frontend.response.GoogleGeocodeResponse
import via.rider.infra.utils.LocaleUtils
import via.rider.model.AddressEntity

/**
 * Finds the street address of a point with Google's Geocoding API, off the main thread; results
 * and errors are delivered on the main thread.
 */
class AddressFinder(context: Context, private val options: FinderOptions) {
    /**
     * Holding only the application context means that queued lookups keep no activity alive.
     */
    private val context = context.applicationContext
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
            // A cache hit calls onResult synchronously on the caller's thread, before find
            // returns, whereas a lookup always answers later through the main handler.
            cache[key]?.let { cached ->
                onResult(cached)
                return
            }
        }
        // The executor is single-threaded and shared, so lookups from all finders run one at a
        // time in submission order.
        executor.execute {
            val outcome = runCatching { lookUp(request) }
            // Any exception from the lookup, including HTTP and parsing failures, reaches onError
            // on the main thread.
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

    /** Google's Geocoding API in reverse: the first place found at the point. */
    private fun lookUp(request: FinderRequest): FinderResult {
        val url = (AppContainer.getInstance().googleApisUrl + "/maps/api/geocode/json").toHttpUrl().newBuilder()
            .addQueryParameter("latlng", "${request.latLng.latitude},${request.latLng.longitude}")
            .addQueryParameter("language", LocaleUtils.getLocale(context))
            .addQueryParameter("key", context.getString(R.string.google_maps_sdk_api))
            .build()
        // The call blocks the background thread, and use closes the response on both paths. A
        // non-success status becomes a GeocodeException.
        val response = AppContainer.getInstance().okHttpClient.newCall(Request.Builder().url(url).get().build()).execute().use {
            if (!it.isSuccessful) throw GeocodeException("Geocoding failed with HTTP ${it.code} at ${request.latLng}", null)
            AppContainer.getInstance().objectMapper.readValue(it.body!!.string(), GoogleGeocodeResponse::class.java)
        }
        // Places with an empty formatted address are skipped. When no usable place is left, the
        // exception goes to onError.
        val place = response.geocodedAddressList?.firstOrNull { !it.formattedAddress.isNullOrEmpty() }
            ?: throw GeocodeException("No address found at ${request.latLng}", null)
        return FinderResult(toAddressEntity(place.formattedAddress!!, request), place.geometry?.locationType)
    }

    /** "<street line>, <city>[, ...]": the first part is the street, the second the city. */
    private fun toAddressEntity(formattedAddress: String, request: FinderRequest): AddressEntity {
        // For example, "12 Main St, Springfield, IL 62701, USA" gives the street "12 Main St" and
        // the city "Springfield". Text without a comma becomes the street, and the city is null.
        val parts = formattedAddress.split(",").map { it.trim() }
        return AddressEntity(street = parts[0], fullAddress = formattedAddress, city = parts.getOrNull(1)).apply {
            // The entity keeps the requested point, not the coordinates Google returned.
            latitude = request.latLng.latitude
            longitude = request.latLng.longitude
        }
    }

    /**
     * Five decimals is about a metre, so 40.712341 and 40.712338 share the key part "40.71234".
     * Locale.US keeps a decimal point whatever the device locale is.
     */
    private fun cacheKey(request: FinderRequest): String =
        String.format(Locale.US, "%.5f,%.5f,%s", request.latLng.latitude, request.latLng.longitude, request.addressType)

    /**
     * These are shared by all instances, so the queue and cache outlive any one finder. Entries
     * are only ever added.
     */
    private companion object {
        val executor = Executors.newSingleThreadExecutor()
        val cache = ConcurrentHashMap<String, FinderResult>()
    }
}
