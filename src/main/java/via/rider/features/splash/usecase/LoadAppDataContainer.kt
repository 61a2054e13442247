/*
 * Hands out the splash's load steps. The context-based use cases are built new on each getter
 * call. The polygons, heartbeat and POI use cases are the injected instances, returned as they
 * are, so repeated calls share them.
 */
package via.rider.features.splash.usecase

import android.content.Context
import via.rider.features.service_area.usecase.GetPolygonsUseCase
import via.rider.features.splash.usecase.data.GetHeartbeatUseCase
import via.rider.util.CitySynchronizer

/**
 * The loads the splash runs, one use case each.
 */
class LoadAppDataContainer(
    private val context: Context,
    private val polygonsUseCase: GetPolygonsUseCase,
    private val heartbeatUseCase: GetHeartbeatUseCase,
    private val poiTypesForSplashUseCase: GetPoiTypesForSplashUseCase,
) {
    fun getLocationProvider() = SplashLocationProvider(context)

    fun getCityForSplashUseCase() = GetUserCityForSplashUseCase(context)

    /**
     * Builds its own rider configuration use case, so it never shares an instance with what
     * getRiderConfigurationUseCase returns.
     */
    fun getAppDataUseCase() = GetAppDataUseCase(getRiderConfigurationUseCase())

    fun getRiderConfigurationUseCase() = GetRiderConfigurationUseCase(context)

    fun getFeatureTogglesUseCase() = GetFeatureTogglesUseCase(context)

    fun getAccountForSplashUseCase() = GetAccountForSplashUseCase()

    fun getPoiTypesForSplashUseCase() = poiTypesForSplashUseCase

    fun getPolygonsUseCase() = polygonsUseCase

    fun getHeartbeatUseCase() = heartbeatUseCase

    /**
     * A logged-out rider needs the toggles and the service area to see the home map.
     */
    suspend fun fetchLoggedOutUserSplashDataTask() {
        // Toggles are requested before the polygons load. The polygons load passes false for its
        // force flag.
        CitySynchronizer.loadFeatureToggles(context)
        polygonsUseCase.execute(false)
    }
}
