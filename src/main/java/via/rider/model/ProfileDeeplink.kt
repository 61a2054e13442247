package via.rider.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A link that opens one of the rider's profiles (personas), e.g. to switch to a business profile.
 */
data class ProfileDeeplink(
    val personaId: Long?,
    val personaType: String?,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(personaId)
        dest.writeString(personaType)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProfileDeeplink> {
            override fun createFromParcel(source: Parcel): ProfileDeeplink = ProfileDeeplink(
                source.readValue(Long::class.java.classLoader) as Long?,
                source.readString(),
            )

            override fun newArray(size: Int): Array<ProfileDeeplink?> = arrayOfNulls(size)
        }
    }
}
