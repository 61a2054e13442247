/*
 * Gives non-injected callers one process-wide PolygonsUpdateDelegate, created on first access. The
 * nested provider object and the companion methods are all aliases that return that same instance,
 * and the Hilt binding in ServiceAreaProvidersModule returns it too.
 */
package via.rider.features.service_area.module

import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegateImpl

/**
 * Holds the one [PolygonsUpdateDelegate] of the app for callers that are not injected.
 */
class PolygonsUpdateDelegateModule {

    object PermittedPolygonsProvider {
        @JvmStatic
        fun get(): PolygonsUpdateDelegate = providePolygonsUpdateDelegate()

        @JvmStatic
        fun getInstance(): PolygonsUpdateDelegate = providePolygonsUpdateDelegate()

        @JvmStatic
        val polygonsInfoLiveData: PolygonsUpdateDelegate
            get() = providePolygonsUpdateDelegate()
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls still create only
         * one instance.
         */
        private val delegate: PolygonsUpdateDelegate by lazy { PolygonsUpdateDelegateImpl() }

        @JvmStatic
        fun providePolygonsUpdateDelegate(): PolygonsUpdateDelegate = delegate

        @JvmStatic
        fun provideDelegate(): PolygonsUpdateDelegate = delegate

        @JvmStatic
        fun getPolygonsUpdateDelegate(): PolygonsUpdateDelegate = delegate

        @JvmStatic
        fun getInstance(): PolygonsUpdateDelegate = delegate

        /**
         * Returns the delegate's current servicePolygons list, which is empty until polygons are
         * assigned.
         */
        @JvmStatic
        fun getPolygons(): List<ServicePolygon> = delegate.getPolygons()
    }
}
