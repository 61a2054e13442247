package via.rider.managers

/**
 * Whether the app runs on a kiosk, a shared device riders book from in person.
 */
class KioskMode {
    companion object {
        fun isEnabled(): Boolean = FeatureFlags.isKioskMode()
    }
}
