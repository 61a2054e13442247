package via.rider.managers

import java.math.BigDecimal

/**
 * The flags this build of the app is made with.
 */
object FeatureFlags {
    /**
     * Leanplum is not part of this build.
     */
    @JvmField
    val LEANPLUM_MESSAGES = FeatureFlag(false)

    /**
     * Saint Louis, the service this build is for.
     */
    @JvmField
    val DEFAULT_LOCATION = FeatureFlag(DefaultLocation(BigDecimal("38.6270"), BigDecimal("-90.1994")))

    @JvmField
    val RIDE_CREDIT = FeatureFlag(true)

    val kioskMode = FeatureFlag(false)

    @JvmStatic
    fun isKioskMode(): Boolean = kioskMode.isEnabled()

    object Billing {
        @JvmStatic
        fun isEnabled(): Boolean = false
    }

    object ContentUpdate {
        @JvmStatic
        fun isEnabled(): Boolean = false
    }

    object KioskMode {
        @JvmStatic
        val isEnabled: Boolean
            get() = FeatureFlags.kioskMode.isEnabled()
    }

    object MenuButton {
        @JvmStatic
        val isEnabled: Boolean = true
    }

    class FeatureFlag<T>(val value: T) {
        fun isEnabled(): Boolean = value == true
    }

    class DefaultLocation(val latitude: BigDecimal, val longitude: BigDecimal)
}
