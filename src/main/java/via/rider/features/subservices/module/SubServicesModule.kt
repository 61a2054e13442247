package via.rider.features.subservices.module

/**
 * The sub-services (service modes of the city, e.g. a paratransit service) the rider has switched
 * on; empty until a sub-services sync sets them.
 */
class SubServicesModule private constructor() {
    @Volatile
    private var activeSubServices: List<String> = emptyList()

    fun getActiveSubServices(): List<String> = activeSubServices

    fun setActiveSubServices(subServices: List<String>) {
        activeSubServices = subServices
    }

    companion object {
        private val instance = SubServicesModule()

        @JvmStatic
        fun getInstance(): SubServicesModule = instance
    }
}
