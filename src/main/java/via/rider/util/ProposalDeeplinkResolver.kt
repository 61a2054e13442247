/*
 * Fills in the missing half of a proposal deeplink's pickup and dropoff. Coordinates with no
 * address are reverse geocoded through AddressFinder, and address text with no coordinates is
 * forward geocoded through a Google geocode request. A pickup with neither falls back to the
 * rider's current location. Each lookup is a Single whose success writes its result back into the
 * shared wrapper before being reduced to a Completable. resolve merges them all, and any single
 * failure fails the whole result.
 */
package via.rider.util

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.SingleEmitter
import via.rider.ViaRiderApplication
import via.rider.exception.GeocodeException
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.request.google.GeocodeRequest
import via.rider.infra.frontend.error.APIError
import via.rider.model.AddressEntity
import via.rider.model.AddressType
import via.rider.model.ProposalDeeplinkWrapper
import via.rider.util.address.AddressQuery
import via.rider.util.address.finder.AddressFinder
import via.rider.util.address.finder.FinderOptions
import via.rider.util.address.finder.FinderRequest

/**
 * resolve changes proposalDeeplink in place and emits that same object. currentLocation is read
 * only when the pickup has neither coordinates nor address text.
 */
class ProposalDeeplinkResolver constructor(
    private val context: Context,
    private val proposalDeeplink: ProposalDeeplinkWrapper,
    private val currentLocation: ViaLatLng
) {
    private fun geocodeAddress(latLng: LatLng, addressType: AddressType): Single<AddressEntity> {
        return Single.create<AddressEntity> { emitter -> geocodeLatLng(latLng, addressType, emitter) }
    }

    /**
     * A non-null finder address succeeds. A null address fails with a cause-less GeocodeException,
     * while the finder's error callback fails with one that wraps the error.
     */
    private fun geocodeLatLng(latLng: LatLng, addressType: AddressType, emitter: SingleEmitter<AddressEntity>) {
        val finder = AddressFinder(
            context,
            FinderOptions(true)
        )
        val addressQuery = AddressQuery(latLng, addressType, false, null)

        finder.find(
            FinderRequest(addressQuery.latLng, addressQuery.addressType),
            { finderResult ->
                if (finderResult.address != null) {
                    emitter.onSuccess(finderResult.address!!)
                } else {
                    emitter.onError(GeocodeException("Failed to turn $latLng into an address", null))
                }
            },
            { error -> onGeocodeError(emitter, latLng, error) }
        )
    }

    private fun onGeocodeError(
        emitter: SingleEmitter<AddressEntity>,
        latLng: LatLng,
        error: Throwable,
    ) {
        emitter.onError(GeocodeException("Failed to turn $latLng into an address", error))
    }

    private fun geocodeAddressText(text: String): Single<LatLng> {
        return Single.create<LatLng> { emitter -> requestGeocode(text, emitter) }
    }

    /**
     * Only the first geocoded result's location is used. A null response, an empty list or a
     * missing geometry fails with GeocodeException, while request failures pass the APIError
     * through unchanged.
     */
    private fun requestGeocode(text: String, emitter: SingleEmitter<LatLng>) {
        GeocodeRequest(
            context,
            text,
            ViaRiderApplication.getInstance().getAppResources().getString(R.string.google_maps_sdk_api)
        )
            .createRequest(
                { googleGeocodeResponse ->
                    val googleStyleLatLng =
                        googleGeocodeResponse?.geocodedAddressList?.firstOrNull()?.geometry?.location
                    if (googleStyleLatLng != null) {
                        emitter.onSuccess(googleStyleLatLng.googleStyleLatLng)
                    } else {
                        emitter.onError(GeocodeException("Failed to turn $text into lat lng", null))
                    }
                },
                { apiError -> onGeocodeFailure(emitter, apiError) }
            )
            .send()
    }

    private fun onGeocodeFailure(emitter: SingleEmitter<LatLng>, apiError: APIError) {
        emitter.onError(apiError)
    }

    fun resolve(): Single<ProposalDeeplinkWrapper> {
        val requests = mutableListOf<CompletableSource>()

        // If the pickup has both coordinates and text, none of these branches match and no request
        // is added.
        if (proposalDeeplink.pickupLoc != null && proposalDeeplink.pickupAddress.isNullOrEmpty()) {
            requests.add(
                geocodeAddress(
                    proposalDeeplink.pickupLoc!!.googleStyleLatLng,
                    AddressType.PICKUP
                )
                    .doOnSuccess { proposalDeeplink.pickupAddress = it.proposalAddress }.ignoreElement()
            )
        } else if (proposalDeeplink.pickupLoc == null && !proposalDeeplink.pickupAddress.isNullOrEmpty()) {
            requests.add(
                geocodeAddressText(proposalDeeplink.pickupAddress!!).doOnSuccess {
                    proposalDeeplink.pickupLoc = LatLngUtils.toViaLatLng(it)
                }.ignoreElement()
            )
        } else if (proposalDeeplink.pickupLoc == null) {
            // This is assigned right away, not on success, so pickupLoc stays set to the current
            // location even if the later reverse geocode fails.
            proposalDeeplink.pickupLoc = this.currentLocation
            requests.add(
                geocodeAddress(this.currentLocation.googleStyleLatLng, AddressType.PICKUP)
                    .doOnSuccess { proposalDeeplink.pickupAddress = it.proposalAddress }.ignoreElement()
            )
        }

        // The first branch tests only for null, not validity, so invalid coordinates with empty
        // text are still reverse geocoded. In the second branch, a location that is present but
        // fails isValid(), paired with non-empty text, gets overwritten by the forward geocoded
        // text. Unlike pickup, the dropoff has no fallback when both are missing.
        if (proposalDeeplink.dropoffLoc != null && proposalDeeplink.dropoffAddress.isNullOrEmpty()) {
            requests.add(
                geocodeAddress(
                    proposalDeeplink.dropoffLoc!!.googleStyleLatLng,
                    AddressType.DROPOFF
                )
                    .doOnSuccess { proposalDeeplink.dropoffAddress = it.proposalAddress }.ignoreElement()
            )
        } else if (proposalDeeplink.dropoffLoc?.isValid() != true && !proposalDeeplink.dropoffAddress.isNullOrEmpty()) {
            requests.add(
                geocodeAddressText(proposalDeeplink.dropoffAddress!!).doOnSuccess {
                    proposalDeeplink.dropoffLoc = LatLngUtils.toViaLatLng(it)
                }.ignoreElement()
            )
        }

        // With no requests the merge completes at once and the wrapper is emitted unchanged.
        // Otherwise every source is subscribed together, and the first error fails the Single.
        return Completable.mergeArray(*requests.toTypedArray())
            .toSingle { proposalDeeplink }
    }
}
