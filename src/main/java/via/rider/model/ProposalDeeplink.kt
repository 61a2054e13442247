/*
 * Carries a partner's ride request between Android components as a Parcelable. writeToParcel
 * writes the nine fields in declaration order, and CREATOR reads them back in that same order, so
 * both lists must stay aligned when a field is added or moved. Nullable numbers go through
 * writeValue and readValue, and strings go through writeString and readString.
 */
package via.rider.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A link from a partner (vendor) that asks for a ride between two places, given as coordinates,
 * as address text or both, with the price and ETA the partner quoted.
 */
data class ProposalDeeplink(
    val pickupLat: Double?,
    val pickupLng: Double?,
    val pickupAddress: String?,
    val dropoffLat: Double?,
    val dropoffLng: Double?,
    val dropoffAddress: String?,
    val vendor: String?,
    val priceCents: Int?,
    val etaMinutes: Int?,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue stores a type tag with each value, so a null Double or Int is written as null
        // and read back as null rather than as zero.
        dest.writeValue(pickupLat)
        dest.writeValue(pickupLng)
        dest.writeString(pickupAddress)
        dest.writeValue(dropoffLat)
        dest.writeValue(dropoffLng)
        dest.writeString(dropoffAddress)
        dest.writeString(vendor)
        dest.writeValue(priceCents)
        dest.writeValue(etaMinutes)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProposalDeeplink> {
            override fun createFromParcel(source: Parcel): ProposalDeeplink {
                // Each read must match the position writeToParcel used. For example, swapping the
                // pickupLat and pickupLng reads would silently swap the pickup coordinates.
                val loader = ProposalDeeplink::class.java.classLoader
                return ProposalDeeplink(
                    pickupLat = source.readValue(loader) as Double?,
                    pickupLng = source.readValue(loader) as Double?,
                    pickupAddress = source.readString(),
                    dropoffLat = source.readValue(loader) as Double?,
                    dropoffLng = source.readValue(loader) as Double?,
                    dropoffAddress = source.readString(),
                    vendor = source.readString(),
                    priceCents = source.readValue(loader) as Int?,
                    etaMinutes = source.readValue(loader) as Int?,
                )
            }

            // Called by the platform to create typed arrays of this Parcelable; every entry starts
            // as null.
            override fun newArray(size: Int): Array<ProposalDeeplink?> = arrayOfNulls(size)
        }
    }
}
