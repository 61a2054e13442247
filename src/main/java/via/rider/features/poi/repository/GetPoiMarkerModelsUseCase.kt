/*
 * Turns trip state machine events into POI map markers for the visible map area and shares the
 * latest result with collectors. Each dispatched event is stored in a state flow. When the use
 * case is ready, events are debounced, the current bounds and zoom are read from mapCallback, and
 * POIs are fetched and mapped into MapElements. The zoom level decides the POI count cap, zoom
 * tier and hub type sent with the request. Callers must assign mapCallback and call setReady(true)
 * before events can produce any output.
 */
package via.rider.features.poi.repository

import com.google.android.gms.maps.model.LatLngBounds
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import via.rider.ViaRiderApplication
import via.rider.common.filterNotNullValues
import via.rider.common.successValuesOrNull
import via.rider.features.map.MapElements
import via.rider.features.poi.di.PoiDi
import via.rider.features.poi.mapper.DefaultPoiMapper
import via.rider.features.poi.mapper.IconOnlyPoiMapper
import via.rider.features.poi.model.PoiRequestParamsOptions
import via.rider.frontend.entity.pois.enums.DisplayOnMapType
import via.rider.frontend.response.poi.GetPoiResponse
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.LocaleUtils
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.statemachine.TripStateMachine
import via.rider.viewmodel.MapCallbackProvider
import via.statemachine.Event
import via.statemachine.interfaces.Cancelable

@OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class, DelicateCoroutinesApi::class)
class GetPoiMarkerModelsUseCase private constructor(private val featureToggleRepository: LocalFeatureToggleRepository) {
    private val mappedPoiRepository: PoiRepository
    private val poiService: PoiService
    private val tripStateMachine: TripStateMachine
    private val subscription: Cancelable
    /**
     * Starts at null, which the filter drops. As a StateFlow it skips a value equal to the current
     * one, so reposting an equal event triggers no new fetch.
     */
    private val eventState: MutableStateFlow<Event<*>?>
    /**
     * Checked only when an event passes the filter. An event posted while this is false is
     * dropped, and setting it to true later does not replay that event.
     */
    private var ready = false
    val mapElements: SharedFlow<MapElements?>
    /**
     * Read on the main thread once an event passes the filter and debounce, so it must be assigned
     * before readiness is enabled.
     */
    lateinit var mapCallback: MapCallbackProvider.MapCallback
    val isReady: Boolean
        get() = ready

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /**
     * Emits the POI map elements for the current map bounds and zoom level whenever
     * a map event is posted, debounced by 150 milliseconds.
     */
    init {
        mappedPoiRepository = PoiDi.getInstance().poiRepository()
        poiService = PoiDi.getInstance().poiService()
        tripStateMachine = TripStateMachine.getInstance()
        subscription = tripStateMachine.subscribeToEventDispatched { event -> onEventReceived(event) }
        eventState = MutableStateFlow(null)
        // catch only covers the filter and logging steps above it. Later failures reach shareIn
        // instead. The first flowOn runs everything down to the bounds read on Main. mapLatest
        // cancels a fetch still in progress when newer bounds arrive. shareIn starts on the first
        // subscriber and replays one value, and getPoisByBounds reads that value as its fallback.
        mapElements = eventState
            .filter { it != null && ready }
            .onEach { event -> logger.verbose("Processing Event " + event?.javaClass) }
            .catch { e -> logger.debug("Failed processing map event: " + e.message) }
            .debounce(150L)
            .map { Pair(mapCallback.getBounds(), mapCallback.getZoom()) }
            .flowOn(Dispatchers.Main)
            .mapLatest { pair -> getPoisByBounds(pair.first, pair.second) }
            .flowOn(GlobalScope.coroutineContext)
            .onStart { logger.verbose("Started collecting MapElements") }
            .onEach { logger.verbose("MapElements updated") }
            .shareIn(GlobalScope, SharingStarted.Lazily, 1)
    }

    private fun onEventReceived(event: Event<*>) {
        logger.debug("Received Event " + event.javaClass)
        postEvent(event)
    }

    // Map zoom level to hub type
    private fun getHubTypeForZoom(zoomLevel: Float): String? {
        // For example, zoom 11.5 sends the NON_HUB server name, while zoom 12 or higher sends
        // null.
        return if (zoomLevel >= 12f) null else HubType.NON_HUB.getServerName()
    }

    /**
     * For example, zoom 13 or 14.5 gives 50, zoom 16 gives 20, and zoom 10 or 17 gives 100.
     */
    private fun getMaxPoiCountForZoom(zoomLevel: Float): Int {
        return if (zoomLevel >= 12f && zoomLevel < 14f) {
            50
        } else if (zoomLevel >= 14f && zoomLevel < 15f) {
            50
        } else if (zoomLevel >= 15f && zoomLevel < 17f) {
            20
        } else {
            100
        }
    }

    /**
     * Fetches the POIs inside the given map bounds for the given zoom level and maps them to map elements.
     * On failure the last emitted map elements are returned again.
     */
    private suspend fun getPoisByBounds(latLngBounds: LatLngBounds, zoomLevel: Float): MapElements {
        logger.verbose("POIViewModel - getPoisByBounds")
        // Checked before any repository or network work. When the toggle is off, an empty result
        // is emitted, which replaces any markers shown before.
        if (!featureToggleRepository.isShowPoiOverlay()) {
            logger.verbose("Fetching POIs is Disabled")
            return MapElements()
        }
        val poiRequestParamOptions = PoiRequestParamsOptions.fromBounds(latLngBounds).toBoundsString()
        logger.debug("Trying to fetch POIs by map bounds {$poiRequestParamOptions}")
        val poiTypesByZoom = mappedPoiRepository.getPoiTypesForZoom(zoomLevel)
        val poiTypes = mappedPoiRepository.getPoiTypes()
        val maxPois = getMaxPoiCountForZoom(zoomLevel)
        // Both early returns emit an empty MapElements rather than keeping the previous markers.
        if (poiTypes.isEmpty()) {
            logger.verbose("No POI Types Received, so skipping POI Request")
            return MapElements()
        }
        if (poiTypesByZoom.isEmpty()) {
            logger.verbose("No POI Types found for zoomLevel $zoomLevel, so skipping POI Request")
            return MapElements()
        }
        logger.debug(
            "Fetching POIs for types: " + poiTypesByZoom.joinToString { poiType -> poiType.typeId }
        )
        val mapElementItems = try {
            val response: GetPoiResponse = poiService.getPois(
                LocaleUtils.getLocale(ViaRiderApplication.getInstance()),
                getZoomTier(zoomLevel),
                poiRequestParamOptions,
                maxPois,
                poiTypesByZoom.map { it.typeId },
                getHubTypeForZoom(zoomLevel)
            )
            // Each POI object is mapped inside runCatching, so one object that fails to map is
            // dropped without discarding the others. Failed and null results are filtered out, and
            // a null poiObjects list becomes an empty list.
            response.poiObjects
                ?.map { poiObjectResource ->
                    runCatching {
                        // The icon-only mapper is chosen only when displayOnMap equals the enum
                        // constant's string form. Every other value, including null objectData,
                        // uses the default mapper.
                        if (poiObjectResource.objectData?.displayOnMap == DisplayOnMapType.DISPLAY_ICON_ONLY.toString()) {
                            IconOnlyPoiMapper.map(poiObjectResource, null, poiTypes)
                        } else {
                            DefaultPoiMapper.map(poiObjectResource)
                        }
                    }
                }
                ?.successValuesOrNull()
                ?.filterNotNullValues()
                ?: listOf()
        } catch (e: Exception) {
            ExceptionHandlerWrapper.getInstance().logException(e)
            // On a request or parsing exception, the elements last shared through mapElements are
            // reused, so the markers already on screen stay in place.
            mapElements.replayCache.firstOrNull()?.elements ?: listOf()
        }
        logger.info("Emitting State with New MapElements (" + mapElementItems.size + ")")
        return MapElements(mapElementItems)
    }

    private fun getZoomTier(zoomLevel: Float): Int? {
        // For example, zoom 14.9 gives tier 2, while zoom 15 or 11 gives null.
        return if (zoomLevel >= 12 && zoomLevel < 15) {
            2
        } else {
            null
        }
    }

    /**
     * In order to call event handlers use this method for posting events
     * @param event The event being emitted
     */
    fun postEvent(event: Event<*>) {
        // Events from the trip state machine subscription and from external callers share this
        // single slot, so only the latest value is seen.
        eventState.value = event
    }

    companion object {
        private val logger: ViaLogger = ViaLogger.getLogger(
            GetPoiMarkerModelsUseCase::class.java
        )

        /**
         * Built on first access to getInstance, since the constructor is private. The feature
         * toggle repository comes from a Hilt entry point on the application.
         */
        private val useCase: GetPoiMarkerModelsUseCase by lazy {
            GetPoiMarkerModelsUseCase(
                EntryPointAccessors.fromApplication(
                    ViaRiderApplication.getInstance(),
                    ToggleEntryPoint::class.java
                ).getFeatureToggleRepository()
            )
        }

        fun getInstance(): GetPoiMarkerModelsUseCase {
            return useCase
        }
    }
}
