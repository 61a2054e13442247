/*
 * Turns the rider trip state machine's current booking state into map marker icons, positions,
 * visibility, route polylines and camera moves. State changes arrive either through onStateChanged
 * or from the drawer-screen flow collected in init, and both paths go through handleStateChange.
 * That method builds a MarkerUiModel by asking getMarkerDescriptor, getMarkerLatLng,
 * getMarkerViaLatLng and isMarkerVisible about each MarkerType, and posts it to markersLiveData.
 * For proposal states it then may post a MapAnimateEvent carrying a camera update on the
 * application event bus. Rendering bubble icons records their pixel sizes in the pickup/dropoff
 * fields, and the camera padding math later reads those sizes, so the marker icons must be built
 * before the camera is computed in the same pass.
 */
package via.rider.viewmodel

import android.animation.ArgbEvaluator
import android.app.Application
import android.util.LruCache
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.DesignSystem
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import via.rider.ViaRiderApplication
import via.rider.components.components.CustomMapView.GeodesicLineAction
import via.rider.components.map.ProposalMarkerView
import via.rider.configurations.CustomIcon
import via.rider.controllers.googlemap.RideVisualizationController
import via.rider.eventbus.event.MapAnimateEvent
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.proposal.usecase.CameraPaddingUseCase
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.features.zoom_button.model.type.ProposalZoomType
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.frontend.entity.ride.recurring.LegPreview
import via.rider.infra.logging.ViaLogger
import via.rider.model.MarkerType
import via.rider.model.TripMarkerPolylineType
import via.rider.repository.SeasonalConfigRepository
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.AuthErrorState
import via.rider.statemachine.states.BaseRiderTripState
import via.rider.statemachine.states.interfaces.MarkersStateInterface
import via.rider.statemachine.states.proposal.ProposalExpenseCodeState
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState
import via.rider.statemachine.viewaction.MapCameraUpdatePayload
import via.rider.uimodel.MarkerUiModel
import via.rider.util.BitmapUtils
import via.rider.util.DashedLineBuilder
import via.rider.util.LatLngUtils
import via.smvvm.dimensions.DimensionType
import via.smvvm.SilentStateMarker
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Reads the current state through the superclass helpers currentState, isInState and the
 * ifState/ifInterface "ReturnOrElse" calls, each of which is given an explicit fallback value
 * here.
 */
class BookingMarkersViewModel(application: Application) :
    ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application) {


    /**
     * Pixel sizes of the last rendered pickup and dropoff proposal bubbles. createProposalMarker
     * sets them, and getCustomIconDescriptor zeroes them when the plain icon is chosen.
     * newCameraForOriginPickup and newCameraForBounds read them as padding.
     */
    private var pickupHeight = 0
    private var dropoffHeight = 0
    private var pickupWidth = 0
    private var dropoffWidth = 0

    /**
     * Holds the last MarkerUiModel posted by handleStateChange. An empty MarkerUiModel is posted
     * instead while trip details are shown.
     */
    private val markersLiveData = MutableLiveData<MarkerUiModel>()
    /**
     * Custom icon descriptors keyed by CustomIcon name. LruCache.sizeOf is not overridden, so
     * every entry weighs 1 and CACHE_SIZE acts as a maximum entry count.
     */
    private val bitmapCache = LruCache<String, BitmapDescriptor>(CACHE_SIZE)

    private val drawerScreenStore: DrawerRouter
    private val cameraPaddingUseCase: CameraPaddingUseCase

    init {
        drawerScreenStore = DrawerEntryPoint.drawerOf(application)
        cameraPaddingUseCase = CameraPaddingUseCase()
        // Re-evaluates the markers whenever the drawer switches to or away from trip details
        viewModelScope.launch {
            // Null screens are dropped, and two screens count as equal when both are, or both are
            // not, TripDetailsDrawerScreen. For example, the sequence null, A, B, TripDetails, C
            // reaches collect as A, TripDetails, C, so moving between two ordinary screens does
            // not rebuild the markers.
            drawerScreenStore.currentScreen
                .filter { it != null }
                .distinctUntilChanged { old, new ->
                    (old is TripDetailsDrawerScreen) == (new is TripDetailsDrawerScreen)
                }
                .collect { screen ->
                    currentState?.let {
                        // Replays the current state as a PAYLOAD_CHANGED with itself as the
                        // previous state, so markers and camera are recomputed with the new
                        // trip-details flag. Before the first state arrives, currentState is null
                        // and nothing runs.
                        handleStateChange(
                            it,
                            it,
                            SpecificStateChangeListener.StateChangeType.PAYLOAD_CHANGED,
                            screen is TripDetailsDrawerScreen
                        )
                    }
                }
        }
    }

    /**
     * Screen size in pixels, read once when the view model is constructed.
     */
    private val screenWidth = application.resources.displayMetrics.widthPixels
    private val screenHeight: Int = application.resources.displayMetrics.heightPixels
    /**
     * Half the screen width left after removing proposal_view_paddings on both sides, plus one
     * proposal_bubble_text_padding. For example, a width of 1080, padding of 32 and text padding
     * of 16 give (1080 - 64) / 2 + 16 = 524.
     */
    private val proposalBubbleWidth =
        (screenWidth - application.resources.getDimensionPixelOffset(R.dimen.proposal_view_paddings) * 2) / 2 + application.resources.getDimensionPixelOffset(
            R.dimen.proposal_bubble_text_padding
        )


    /**
     * Stores a descriptor only if the name has no cached entry, so the first descriptor for a name
     * is kept until the LRU evicts it.
     */
    private fun cacheDescriptor(name: String, bitmapDescriptor: BitmapDescriptor) {
        if (getCachedDescriptor(name) == null) {
            bitmapCache.put(name, bitmapDescriptor)
        }
    }

    /**
     * Fills one entry per MarkerType value with the icon, MarkerOptions at the state's marker
     * position (null when the state has none), the ViaLatLng location and the visibility. The
     * proposal info passed in only affects the icons.
     */
    private fun buildMarkerUiModel(proposalAnnouncementInfo: ProposalAnnouncementInfo?): MarkerUiModel {
        val markerUiModel = MarkerUiModel()

        for (markerType in MarkerType.values()) {
            // getMarkerDescriptor runs first for each type because it updates the pickup/dropoff
            // bubble sizes that later camera calculations in handleStateChange read.
            markerUiModel.setMarkerIcon(
                markerType,
                getMarkerDescriptor(markerType, proposalAnnouncementInfo))
            markerUiModel.setMarkerOptions(markerType, getMarkerLatLng(markerType)?.let { MarkerOptions().position(it) })
            markerUiModel.setMarkerLocation(markerType, getMarkerViaLatLng(markerType))
            markerUiModel.setMarkerVisibility(markerType, isMarkerVisible(markerType))
        }

        return markerUiModel
    }

    /**
     * Screen height minus the state's bottom and top map padding, with 0 as the fallback for each.
     * For example, a 2000 px screen with 600 bottom and 100 top padding leaves 1300.
     */
    private fun getAvailableMapHeight(): Int = screenHeight -
        ifInterfaceReturnOrElse(MarkersStateInterface::class.java, { obj: MarkersStateInterface ->
            obj.getMapPadding(DimensionType.BOTTOM)
        }, 0) -
        ifInterfaceReturnOrElse(MarkersStateInterface::class.java, { obj: MarkersStateInterface ->
            obj.getMapPadding(DimensionType.TOP)
        }, 0)

    /**
     * Returns null for a name never cached or already evicted.
     */
    private fun getCachedDescriptor(name: String): BitmapDescriptor? {
        return bitmapCache[name]
    }

    /**
     * Returns the side, in pixels, of a square area to fit the route bounds into when a sloped
     * route would crowd the marker bubbles horizontally, or 0 when it would not. Example with
     * heading 30°, height 1300 halved, screenWidth 1080 and extraWidth 524: tan is 0.577, the span
     * is 375, and 540 - 375 < 262. The size becomes min(556, 1300) = 556; 556 / 0.577 = 963
     * exceeds 556, so the result is 321.
     */
    private fun computeBoundsSize(
        heading: Double,
        availableForMapHeight: Int,
        extraWidth: Int,
        divideHeight: Boolean,
    ): Int {
        // Folds the heading into 0..90 degrees measured from the north–south axis. For example,
        // -150 becomes 30 and 120 becomes 60.
        val normalizedDegrees =
            if (abs(heading) <= 90) abs(heading) else 180 - abs(heading)
        // Horizontal run per unit of vertical run of a route line at that angle. It is 0 for a due
        // north or south heading.
        val y = tan(Math.toRadians(normalizedDegrees))
        // Horizontal pixels the route would span across half, or all, of the available height.
        val computedBoundsWidth =
            (y * (if (divideHeight) availableForMapHeight / 2.0 else availableForMapHeight.toDouble())).toInt()
        // Takes the square-box branch only when that span leaves less than half of extraWidth free
        // between the route end and the screen centre. A heading of 0 gives a span of 0 and
        // normally returns 0.
        return if (screenWidth / 2 - computedBoundsWidth < extraWidth / 2) {
            var boundsSize = min(screenWidth - extraWidth, availableForMapHeight)
            val computedBoundsHeight = (boundsSize / y).toInt()
            // For angles under 45 degrees y is below 1, so boundsSize / y exceeds boundsSize and
            // the box is shrunk by the factor y.
            if (computedBoundsHeight > boundsSize) {
                boundsSize = (boundsSize * y).toInt()
            }
            boundsSize
        } else {
            0
        }
    }

    /**
     * Choosing the plain pickup or dropoff icon zeroes that marker's recorded bubble size, so
     * camera padding computed afterwards treats it as having no bubble. On a cache miss the
     * seasonal icon is converted with BitmapUtils and cached under the icon's name.
     */
    private fun getCustomIconDescriptor(customIcon: CustomIcon): BitmapDescriptor {
        if (CustomIcon.PICKUP_MARKER == customIcon) {
            pickupHeight = 0
            pickupWidth = 0
        } else if (CustomIcon.DROPOFF_MARKER == customIcon) {
            dropoffHeight = 0
            dropoffWidth = 0
        }
        val descriptor = getCachedDescriptor(customIcon.name)
            ?: BitmapUtils.toBitmapDescriptor(
                SeasonalConfigRepository.getInstance().getIcon(customIcon)
            ).also {
                cacheDescriptor(customIcon.name, it)
            }
        return descriptor
    }

    /**
     * Uses the localized unknown_address text when the payload's destination proposal address is
     * null or empty.
     */
    private fun getDestinationAddressOrUnknown(castState: ProposalState<*>): String {
        val proposalAddress = castState.payload.destinationAddress.proposalAddress
        return if (proposalAddress.isNullOrEmpty()) {
            unknownAddress
        } else {
            proposalAddress
        }
    }

    /**
     * Favourite name of the destination in a ProposalState, with null as the fallback.
     */
    private fun getDestinationFavouriteName(): String? =
        ifStateReturnOrElse(ProposalState::class.java, { castState: ProposalState<*> ->
            castState.payload.destinationAddress.favouriteName
        }, null)

    /**
     * Prefers the destination marker stored in an idle or proposal payload, converted to
     * ViaLatLng, over the payload's destinationLatLng. Any other payload gives null. The cast
     * requires currentState to be a non-null BaseRiderTripState.
     */
    private fun getDestinationLatLngFromState(): ViaLatLng? {
        val payload = (currentState as BaseRiderTripState<*>).payload
        return when (payload) {
            is IdleStatePayload -> {
                payload.getMarker(MarkerType.DESTINATION_MARKER)?.let(LatLngUtils::toViaLatLng)
                    ?: payload.destinationLatLng
            }

            is ProposalStatePayload -> {
                payload.getMarker(MarkerType.DESTINATION_MARKER)?.let(LatLngUtils::toViaLatLng)
                    ?: payload.destinationLatLng
            }

            else -> null
        }
    }

    /**
     * Dropoff of the selected proposal's ride info. It is null when no proposal is selected, when
     * any part of that chain is missing, or when the payload is not a ProposalStatePayload.
     */
    private fun getDropoffLatLng(): ViaLatLng? {
        val payload = (currentState as BaseRiderTripState<*>).payload
        return when (payload) {
            is ProposalStatePayload -> {
                payload.selectedProposalContainer?.proposal?.rideInfo?.dropoff?.location?.latlng
            }

            else -> null
        }
    }

    /**
     * Chooses, per marker type, between a freshly rendered proposal bubble and a cached custom
     * icon. Without proposal info, the ride supplier defaults to RideSupplier.VIA, which selects
     * the plain PICKUP bubble style.
     */
    private fun getMarkerDescriptor(
        markerType: MarkerType?,
        proposalAnnouncementInfo: ProposalAnnouncementInfo?,
    ): BitmapDescriptor? {
        val rideSupplier = proposalAnnouncementInfo?.rideSupplier ?: RideSupplier.VIA
        return when (markerType) {
            MarkerType.PICKUP_MARKER -> {
                // The fallback getCustomIconDescriptor(PICKUP_MARKER) is evaluated as an argument
                // before ifStateReturnOrElse runs. It therefore always zeroes the pickup size
                // first; in a ProposalState the bubble rendered by the lambda then records its
                // real size.
                ifStateReturnOrElse(ProposalState::class.java, { obj: ProposalState<*> ->
                    createProposalMarker(
                        proposalAnnouncementInfo?.proposal?.rideInfo?.pickup?.location?.description,
                        proposalAnnouncementInfo?.proposal?.rideInfo?.nearStartPointText,
                        markerType,
                        proposalMarkerType(rideSupplier),
                        rideSupplier
                    )
                }, getCustomIconDescriptor(CustomIcon.PICKUP_MARKER))
            }

            MarkerType.DESTINATION_MARKER -> {
                if (currentState is ProposalState<*>) {
                    // A non-empty favourite name becomes the bubble title with no subtitle.
                    // Otherwise the title is the ride-info destination description or the payload
                    // address, and the subtitle is the near-end text or the localized
                    // "destination" string.
                    if (!getDestinationFavouriteName().isNullOrEmpty()) createProposalMarker(
                        getDestinationFavouriteName(), null, markerType,
                        ProposalMarkerView.ProposalMarkerType.DESTINATION, rideSupplier
                    )
                    else createProposalMarker(
                        (proposalAnnouncementInfo?.proposal?.rideInfo?.destination?.description
                            ?: getDestinationAddress()),
                        proposalAnnouncementInfo?.proposal?.rideInfo?.nearEndPointText
                            ?: ViaRiderApplication.getInstance().lokaliseResources
                                .getString(R.string.destination),
                        markerType,
                        ProposalMarkerView.ProposalMarkerType.DESTINATION, rideSupplier
                    )
                } else {
                    getCustomIconDescriptor(CustomIcon.DESTINATION_PIN)
                }
            }

            MarkerType.DROPOFF_MARKER -> {
                // Same eager-fallback order as the pickup case, so the dropoff size is zeroed and
                // then set again by the bubble. Here the subtitle may be null.
                ifStateReturnOrElse(ProposalState::class.java, { obj: ProposalState<*> ->
                    createProposalMarker(
                        (proposalAnnouncementInfo?.proposal?.rideInfo?.dropoff?.location?.description
                            ?: getDestinationAddress()),
                        proposalAnnouncementInfo?.proposal?.rideInfo?.nearEndPointText,
                        markerType,
                        ProposalMarkerView.ProposalMarkerType.DROPOFF, rideSupplier
                    )
                }, getCustomIconDescriptor(CustomIcon.DROPOFF_MARKER))
            }

            MarkerType.ORIGIN_MARKER -> {
                // The origin gets a bubble only when the proposal payload's zoom type is
                // ORIGIN_DESTINATION and the state is a ProposalState. Non-proposal payloads make
                // the safe cast null, and like every other case they fall to the plain ORIGIN_PIN
                // icon.
                if (ProposalZoomType.ORIGIN_DESTINATION == ((currentState as BaseRiderTripState<*>).statePayload as? ProposalStatePayload)?.proposalZoomType) {
                    if (currentState is ProposalState<*>) {
                        if (!getOriginFavouriteName().isNullOrEmpty()) createProposalMarker(getOriginFavouriteName(), null, markerType,
                            ProposalMarkerView.ProposalMarkerType.ORIGIN, rideSupplier)
                        else createProposalMarker(
                            proposalAnnouncementInfo?.proposal?.rideInfo?.origin?.description
                                ?: getOriginFavouriteName()
                                ?: getOriginAddress(),
                            proposalAnnouncementInfo?.proposal?.rideInfo?.nearStartPointText
                                ?: ViaRiderApplication.getInstance().lokaliseResources
                                    .getString(R.string.origin),
                            markerType,
                            ProposalMarkerView.ProposalMarkerType.ORIGIN, rideSupplier
                        )
                    } else {
                        getCustomIconDescriptor(CustomIcon.ORIGIN_PIN)
                    }
                } else {
                    getCustomIconDescriptor(CustomIcon.ORIGIN_PIN)
                }
            }

            else -> null
        }
    }

    private fun getMarkerLatLngFromState(
        markerType: MarkerType?,
        castStateInterface: MarkersStateInterface,
    ): LatLng? = castStateInterface.getMarker(markerType)

    /**
     * Uses the localized unknown_address text when the payload's origin proposal address is null
     * or empty.
     */
    private fun getOriginAddressOrUnknown(castState: ProposalState<*>): String {
        val proposalAddress = castState.payload.originAddress.proposalAddress
        return if (proposalAddress.isNullOrEmpty()) {
            unknownAddress
        } else {
            proposalAddress
        }
    }

    /**
     * Favourite name of the origin in a ProposalState, with null as the fallback.
     */
    private fun getOriginFavouriteName(): String? {
        return ifStateReturnOrElse(ProposalState::class.java, { obj: ProposalState<*> ->
            obj.payload.originAddress.favouriteName
        }, null)
    }

    /**
     * Same lookup order as getDestinationLatLngFromState: the origin marker stored in the payload
     * first, then the payload's originLatLng.
     */
    private fun getOriginLatLngFromState(): ViaLatLng? {
        val payload = (currentState as BaseRiderTripState<*>).payload
        return when (payload) {
            is IdleStatePayload -> {
                payload.getMarker(MarkerType.ORIGIN_MARKER)?.let(LatLngUtils::toViaLatLng)
                    ?: payload.originLatLng
            }

            is ProposalStatePayload -> {
                payload.getMarker(MarkerType.ORIGIN_MARKER)?.let(LatLngUtils::toViaLatLng)
                    ?: payload.originLatLng
            }

            else -> null
        }
    }

    /**
     * Draws the origin-to-destination curve from DashedLineBuilder as polylines. Lines before the
     * 30% mark are brand400, lines from the 40% mark onward are grey, and the lines in between are
     * merged, resampled and drawn as two-point segments fading from brandBaseDay to black.
     */
    fun getOriginDestinationPolylines(): List<PolylineOptions> {
        val routePolylines = DashedLineBuilder.buildCurve(
            LatLngUtils.toLatLng(getMarkerViaLatLng(MarkerType.ORIGIN_MARKER)),
            LatLngUtils.toLatLng(getMarkerViaLatLng(MarkerType.DESTINATION_MARKER)),
            false
        )
        // A null curve yields an empty list.
        val lines = routePolylines?.lines ?: return ArrayList()
        val polylines = ArrayList<PolylineOptions>()
        // The lines between 30% and 40% of the route are redrawn as a color gradient
        val gradientStart = lines.size * 30 / 100
        val gradientLength = lines.size * 10 / 100
        val gradientPoints = ArrayList<LatLng>()
        var index = 0
        for (line in lines) {
            if (index >= gradientStart && index < gradientStart + gradientLength) {
                gradientPoints.addAll(line)
            } else {
                val color = ContextCompat.getColor(
                    getApplication<Application>(),
                    if (index <= gradientStart) R.color.brand400 else R.color.plex_grey_scale950
                )
                polylines.add(
                    PolylineOptions().addAll(line).geodesic(true).jointType(JointType.ROUND)
                        .color(color).width(8f)
                )
            }
            index++
        }
        if (gradientPoints.isNotEmpty()) {
            // Finds the shortest non-zero gap between consecutive gradient points. One tenth of it
            // becomes the resampling step.
            var minDistance = Double.MAX_VALUE
            for (i in 0 until gradientPoints.size - 1) {
                val distance = SphericalUtil.computeDistanceBetween(gradientPoints[i], gradientPoints[i + 1])
                if (distance > 0.0 && distance < minDistance) {
                    minDistance = distance
                }
            }
            // If every gap is zero, or there is a single point, minDistance stays
            // Double.MAX_VALUE. The step is then so large that no intermediate points are added.
            val step = minDistance / 10.0
            val densePoints = ArrayList<LatLng>()
            var middlePoint = gradientPoints[0]
            densePoints.add(middlePoint)
            // Walks from the last emitted point toward each original point in fixed steps along
            // the great-circle heading. For example, 35 m with a 10 m step adds 3 points; the
            // remainder shorter than a step is skipped, and the last original point is appended
            // after the loop.
            for (point in gradientPoints) {
                val distance = SphericalUtil.computeDistanceBetween(middlePoint, point)
                val heading = SphericalUtil.computeHeading(middlePoint, point)
                val steps = (distance / step).toInt()
                for (i in 0 until steps) {
                    middlePoint = SphericalUtil.computeOffset(middlePoint, step, heading)
                    densePoints.add(middlePoint)
                }
            }
            densePoints.add(gradientPoints[gradientPoints.size - 1])
            // densePoints always holds at least the first and last gradient points, so the divisor
            // is at least 1. For example, 5 points give a step of 0.25 and fractions 0, 0.25, 0.5
            // and 0.75 for the four segments.
            val fractionStep = 1.0f / (densePoints.size - 1)
            var fraction = 0.0f
            for (i in 0 until densePoints.size - 1) {
                val segment = arrayListOf(densePoints[i], densePoints[i + 1])
                // ArgbEvaluator interpolates each ARGB channel linearly between the two colours at
                // the given fraction.
                val color = ArgbEvaluator().evaluate(
                    fraction,
                    ContextCompat.getColor(getApplication<Application>(), R.color.brandBaseDay),
                    ContextCompat.getColor(getApplication<Application>(), android.R.color.black)
                ) as Int
                fraction += fractionStep
                polylines.add(
                    PolylineOptions().addAll(segment).geodesic(true).jointType(JointType.ROUND)
                        .color(color).width(8f)
                )
            }
        }
        return polylines
    }

    /**
     * A single straight dashed line from the origin to the pickup, in the design-system route line
     * colour, using the dash pattern from RideVisualizationController.
     */
    fun buildPickupPolylines(): List<PolylineOptions> {
        return listOf(
            PolylineOptions().addAll(
                listOf(
                    LatLngUtils.toLatLng(getMarkerViaLatLng(MarkerType.ORIGIN_MARKER)),
                    LatLngUtils.toLatLng(getMarkerViaLatLng(MarkerType.PICKUP_MARKER))
                )
            )
                .color(DesignSystem.instance.theme.colors.semantic.routeLine.toArgb())
                .width(8f)
                .pattern(RideVisualizationController.dashPattern)
        ).toMutableList()
    }

    /**
     * HIDE while trip details are shown, when the origin or pickup marker is hidden, or as the
     * fallback. Otherwise the state's own origin-pickup action is used.
     */
    fun getOriginPickupGeodesicAction(): GeodesicLineAction? = ifInterfaceReturnOrElse(
        MarkersStateInterface::class.java,
        { obj: MarkersStateInterface ->
            getOriginPickupGeodesicActionFor(
                this@BookingMarkersViewModel,
                obj
            )
        },
        GeodesicLineAction.HIDE
    )

    /**
     * Public transport rides get their own pickup bubble style; every other supplier gets PICKUP.
     */
    fun proposalMarkerType(rideSupplier: RideSupplier): ProposalMarkerView.ProposalMarkerType {
        return if (rideSupplier == RideSupplier.PUBLIC_TRANSPORT) {
            ProposalMarkerView.ProposalMarkerType.PICKUP_PUBLIC_TRANSPORT
        } else {
            ProposalMarkerView.ProposalMarkerType.PICKUP
        }
    }
    /**
     * HIDE while trip details are shown or as the fallback; otherwise the state's own
     * origin-destination action.
     */
    fun getOriginDestinationGeodesicAction(): GeodesicLineAction? = ifInterfaceReturnOrElse(
        MarkersStateInterface::class.java,
        { obj: MarkersStateInterface ->
            getOriginDestinationGeodesicActionFor(
                this@BookingMarkersViewModel,
                obj
            )
        },
        GeodesicLineAction.HIDE
    )

    /**
     * True in either requesting-accept preschedule state. alwaysTrue turns any matching state into
     * true.
     */
    fun isRequestingAccept(): Boolean = ifStateOfAnyReturnOrElse(
        listOf(
            RequestingAcceptPrescheduleProposalState::class.java,
            RequestingImmediateAcceptPrescheduleProposalState::class.java
        ),
        { it.alwaysTrue() },
        false
    )

    /**
     * Renders a new ProposalMarkerView bitmap on every call, without caching. For pickup and
     * dropoff types it records the bitmap's pixel size for camera padding before wrapping it as a
     * descriptor.
     */
    fun createProposalMarker(
        address: String?,
        description: String?,
        markerType: MarkerType,
        proposalMarkerType: ProposalMarkerView.ProposalMarkerType,
        rideSupplier: RideSupplier,
    ): BitmapDescriptor {
        ProposalMarkerView(getApplication<Application>(), address, description, proposalMarkerType, rideSupplier).bitmap.apply {
            if (MarkerType.PICKUP_MARKER == markerType) {
                pickupWidth = this.width
                pickupHeight = this.height
            } else if (MarkerType.DROPOFF_MARKER == markerType) {
                dropoffWidth = this.width
                dropoffHeight = this.height
            }
            return BitmapDescriptorFactory.fromBitmap(this)
        }
    }

    /**
     * Hides every marker while in a requesting-accept state. The DROPOFF_MARKER type, and any type
     * not listed below, is never visible here.
     */
    fun isMarkerVisible(markerType: MarkerType?): Boolean {
        if (isRequestingAccept()) {
            return false
        }
        return when (markerType) {
            MarkerType.ORIGIN_MARKER -> ifInterfaceReturnOrElse(
                MarkersStateInterface::class.java,
                { obj: MarkersStateInterface -> shouldShowOriginMarker(this, obj) },
                false
            )

            MarkerType.DESTINATION_MARKER -> ifInterfaceReturnOrElse(
                MarkersStateInterface::class.java,
                { obj: MarkersStateInterface -> hasDestinationMarker(obj) },
                false
            )

            MarkerType.PICKUP_MARKER -> ifInterfaceReturnOrElse(
                MarkersStateInterface::class.java,
                { obj: MarkersStateInterface -> hasPickupMarker(obj) },
                false
            )

            else -> false
        }
    }

    /**
     * Forwards each state machine change together with the drawer's current trip-details flag.
     */
    public override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType,
    ) {
        handleStateChange(
            newState,
            previousState,
            stateChangeType,
            drawerScreenStore.currentScreen.value is TripDetailsDrawerScreen
        )
    }

    /**
     * Refits the camera to the origin and destination from the state's marker map. It does nothing
     * unless both are present.
     */
    fun refreshMarkers() {
        moveCameraToMarkers(
            ifInterfaceReturnOrElse(
                MarkersStateInterface::class.java,
                { obj: MarkersStateInterface ->
                    getMarkersForObj(
                        obj
                    )
                },
                null
            )
        )
    }

    /**
     * Builds the bounding box of the points, with the north-west corner at (max lat, min lng) and
     * the south-east corner at (min lat, max lng). For example, points (1,2) and (3,0) give
     * corners (3,0) and (1,2). The update is posted as a MapAnimateEvent.
     */
    fun fitCameraToPoints(points: List<ViaLatLng>?) {
        if (points.isNullOrEmpty()) return

        val maxLat = points.maxOf { it.lat }
        val minLat = points.minOf { it.lat }
        val maxLng = points.maxOf { it.lng }
        val minLng = points.minOf { it.lng }

        val leftTopCoordinate = ViaLatLng(maxLat, minLng)
        val rightBottomCoordinate = ViaLatLng(minLat, maxLng)

        val from = leftTopCoordinate.googleStyleLatLng
        val to = rightBottomCoordinate.googleStyleLatLng
        val update = newCameraForBounds(from, to)

        ViaRiderApplication.getInstance().eventBus
            .post(MapAnimateEvent(MapCameraUpdatePayload(update)))
    }

    fun getMarkersLiveData(): MutableLiveData<MarkerUiModel> {
        return markersLiveData
    }

    /**
     * Raw marker position from the state's marker map, with null as the fallback.
     */
    fun getMarkerLatLng(markerType: MarkerType?): LatLng? {
        return ifInterfaceReturnOrElse(
            MarkersStateInterface::class.java,
            { obj: MarkersStateInterface ->
                getMarkerLatLngFromState(
                    markerType,
                    obj
                )
            },
            null
        )
    }

    /**
     * Origin and destination prefer stored markers over payload coordinates. Pickup comes from the
     * selected proposal or a preschedule marker, and dropoff from the selected proposal.
     */
    fun getMarkerViaLatLng(markerType: MarkerType?): ViaLatLng? {
        return when (markerType) {

            MarkerType.ORIGIN_MARKER -> {
                getOriginLatLngFromState()
            }

            MarkerType.DESTINATION_MARKER -> {
                getDestinationLatLngFromState()
            }

            MarkerType.PICKUP_MARKER -> {
                pickupLatLng
            }

            MarkerType.DROPOFF_MARKER -> {
                getDropoffLatLng()
            }

            else -> null
        }
    }
    /**
     * Destination address of a ProposalState, or the localized unknown_address text as the
     * fallback.
     */
    fun getDestinationAddress(): String {
        return ifStateReturnOrElse(
            ProposalState::class.java,
            { obj: ProposalState<*> ->
                getDestinationAddressForState(
                    this,
                    obj
                )
            },
            unknownAddress
        )
    }

    /**
     * Origin address of a ProposalState, or the localized unknown_address text as the fallback.
     */
    fun getOriginAddress(): String {
        return ifStateReturnOrElse(
            ProposalState::class.java,
            { obj: ProposalState<*> ->
                getOriginAddressForState(
                    this,
                    obj
                )
            },
            unknownAddress
        )
    }
    /**
     * A selected proposal always decides the result. If its ride info has no pickup, null is
     * returned without consulting the preschedule pickup marker.
     */
    private val pickupLatLng: ViaLatLng?
        get() {
            val state = (currentState as BaseRiderTripState<*>)
            when (val payload = state.payload) {
                is ProposalStatePayload -> {
                    payload.selectedProposalContainer?.let {
                        return it.proposal.rideInfo?.pickup?.location?.latlng
                    }
                    // Reached only without a selected proposal: a preschedule payload can still
                    // supply the pickup from its stored marker.
                    if (payload is PrescheduleStatePayload) {
                        payload.getMarker(MarkerType.PICKUP_MARKER)?.let(LatLngUtils::toViaLatLng)
                            ?.let {
                                return it
                            }
                    }
                }

                else -> {}
            }
            return null
        }
    /**
     * Looked up again from the localized resources on each access.
     */
    private val unknownAddress: String
        get() = ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.unknown_address)

    /**
     * Lets the superclass handle the change first, then acts only on STATE_ENTERED or
     * PAYLOAD_CHANGED.
     */
    private fun handleStateChange(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType,
        isTripDetailsShown: Boolean,
    ) {
        super.onStateChanged(newState, previousState, stateChangeType)


        if (SpecificStateChangeListener.StateChangeType.STATE_ENTERED == stateChangeType || SpecificStateChangeListener.StateChangeType.PAYLOAD_CHANGED == stateChangeType) {

            // Leaves auth errors to other handling and returns before any markers or camera
            // updates.
            if (isInState(AuthErrorState::class.java)) {
                val state = currentState as AuthErrorState
                LOGGER.info("We got an Auth Error. Let TripGlobalViewModel handle it")
                return
            }

            // Silent states skip building and posting markers. markers then stays null, which
            // makes the origin-pickup camera treat the origin as shown.
            val markers: MarkerUiModel?
            if (newState !is SilentStateMarker) {
                // The selected proposal and the first-leg duration label exist only in a
                // ProposalState; other states pass null for both.
                val selectedProposalContainer =
                    ifStateReturnOrElse(ProposalState::class.java, { state: ProposalState<*> ->
                        getProposalContainerOf(
                            state
                        )
                    }, null)
                val originAnnouncement =
                    ifStateReturnOrElse(ProposalState::class.java, { state: ProposalState<*> ->
                        getOriginAnnouncement(
                            selectedProposalContainer,
                            this@BookingMarkersViewModel, state
                        )
                    }, null)
                markers = buildMarkerUiModel(selectedProposalContainer)
                // The duration label is attached to the origin-to-pickup polyline.
                markers.setPolylineLabel(
                    TripMarkerPolylineType.OriginToPickup,
                    originAnnouncement
                )

                // These hidden flags are never posted, because trip details post an empty model.
                // They still steer the camera below: with the origin hidden, the origin-pickup
                // zoom centres on the pickup alone.
                if (isTripDetailsShown && (newState is ProposalState<*>)) {
                    markers.setMarkerVisibility(MarkerType.ORIGIN_MARKER, false)
                    markers.setMarkerVisibility(MarkerType.DESTINATION_MARKER, false)
                }

                isTripDetailsShown.let {
                    if (it)
                        // Otherwise the model is posted only when it differs from the current
                        // value, as judged by MarkerUiModel equality.
                        markersLiveData.postValue(MarkerUiModel()) // Clean the markers
                    else
                        if (markers != markersLiveData.value) markersLiveData.postValue(markers)
                }
            } else {
                markers = null
            }

            // Camera moves are considered only for proposal states. The casts below require their
            // statePayload to be a ProposalStatePayload.
            if (newState is ProposalState<*>) {
                val markersFromState = ifInterfaceReturnOrElse(MarkersStateInterface::class.java, { obj: MarkersStateInterface ->
                    getMarkersFromState(
                        obj
                    )
                }, null)
                val isPendingMapMove = (newState.statePayload as ProposalStatePayload).isPendingMapMove
                val type = (newState.statePayload as ProposalStatePayload).proposalZoomType
                // Outside requesting-accept states, the camera moves only when the payload flags a
                // pending map move, and then according to its zoom type.
                if (newState !is RequestingAcceptPrescheduleProposalState<*> && newState !is RequestingImmediateAcceptPrescheduleProposalState<*>) {
                    if (isPendingMapMove) {
                        var cameraUpdate: CameraUpdate? = null
                        when (type) {
                            // Needs both origin and pickup markers. With the origin shown, it fits
                            // both using bubble-size padding; with the origin hidden, it zooms to
                            // 17 on the pickup.
                            ProposalZoomType.ORIGIN_PICKUP -> {
                                markersFromState?.let {
                                    if (it.isNotEmpty() && it[MarkerType.ORIGIN_MARKER] != null && it[MarkerType.PICKUP_MARKER] != null) {
                                        val origin =
                                            markersFromState[MarkerType.ORIGIN_MARKER]
                                        val pickup =
                                            markersFromState[MarkerType.PICKUP_MARKER]

                                        val showOriginMarker =
                                            markers?.isMarkerVisible(
                                                MarkerType.ORIGIN_MARKER
                                            ) ?: true
                                        val distance = if (origin != null && pickup != null) {
                                            SphericalUtil.computeDistanceBetween(origin, pickup)
                                                .toString()
                                        } else "unknown"

                                        LOGGER.debug(
                                            "Proposal markers: " +
                                                    "origin: $origin; " +
                                                    "pickup: $pickup; " +
                                                    "distance: $distance; " +
                                                    "showOriginMarker: $showOriginMarker"
                                        )
                                        cameraUpdate =
                                            if (showOriginMarker && origin != null && pickup != null) {
                                                newCameraForOriginPickup(origin, pickup)
                                            } else if (!showOriginMarker && pickup != null) {
                                                newCameraForLocation(pickup)
                                            } else null
                                        cameraUpdate?.let {
                                            ViaRiderApplication.getInstance().eventBus
                                                .post(MapAnimateEvent(MapCameraUpdatePayload(it)))
                                        }
                                    }
                                }

                            }
                            ProposalZoomType.ORIGIN_DESTINATION -> {
                                // Proposal list states hand origin and destination to
                                // cameraPaddingUseCase with fixed start and end fractions. Other
                                // proposal states fit both points through moveCameraToMarkers.
                                if (currentState is PrescheduleProposalsListState<*> || currentState is ProposalsListState<*>) {
                                    val origin =
                                        markersFromState!![MarkerType.ORIGIN_MARKER]
                                    val destination =
                                        markersFromState[MarkerType.DESTINATION_MARKER]

                                    val originToDestinationPaddingStart = 0.45f
                                    val originToDestinationPaddingEnd = 0.1f

                                    cameraPaddingUseCase.moveCameraWithPadding(
                                        origin, destination,
                                        originToDestinationPaddingStart, originToDestinationPaddingEnd
                                    )
                                } else {
                                    moveCameraToMarkers(markersFromState)
                                }
                            }
                            else -> {}
                        }
                    }


                } else {
                    // Requesting-accept states ignore the pending-move flag and zoom to the pickup
                    // whenever one is present.
                    markersFromState?.let {
                        if (it.isNotEmpty() && it[MarkerType.PICKUP_MARKER] != null) {
                            val pickup =
                                markersFromState[MarkerType.PICKUP_MARKER]
                            LOGGER.debug(
                                "Proposal markers pickup: " +
                                        "$pickup; "
                            )
                            val cameraUpdate =
                                if (pickup != null) {
                                    newCameraForLocation(pickup)
                                } else null
                            cameraUpdate?.let {
                                ViaRiderApplication.getInstance().eventBus
                                    .post(MapAnimateEvent(MapCameraUpdatePayload(it)))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getProposalContainerOf(state: ProposalState<*>?): ProposalAnnouncementInfo? =
        state?.payload?.selectedProposalContainer




    // Duration label of the first leg of the selected proposal, in minutes
    private fun getOriginAnnouncement(
        selectedProposalContainer: ProposalAnnouncementInfo?,
        bookingMarkersViewModel: BookingMarkersViewModel,
        state: ProposalState<*>,
    ): String? {
        // Preschedule payloads match the selected proposal by proposalUUID in the validation
        // response. Other payloads match by proposalId in the proposal response. Only the first
        // leg preview is used.
        val payload = state.payload
        val preview: LegPreview? = if (payload is PrescheduleStatePayload) {
            payload.validatePrescheduledRideResponse?.proposals
                ?.firstOrNull { it.proposalUUID == selectedProposalContainer?.proposal?.proposalUUID }
                ?.rideInfo?.legsPreview?.firstOrNull()
        } else if (payload != null) {
            payload.proposalResponse?.proposals
                ?.firstOrNull { it.proposal.proposalId == selectedProposalContainer?.proposal?.proposalId }
                ?.proposal?.rideInfo?.legsPreview?.firstOrNull()
        } else {
            null
        }
        // No preview or no duration means no label.
        val duration = preview?.duration ?: return null
        // Values below 1 after toInt are raised to 1, so the label never reads 0 minutes. The same
        // number picks the plural form and fills the text.
        val minutes = max(duration.toInt(), 1)
        return bookingMarkersViewModel.getApplication<Application>().resources
            .getQuantityString(R.plurals.numberOfMinShort, minutes, minutes)
    }



    companion object {
        private val LOGGER = ViaLogger.getLogger(BookingMarkersViewModel::class.java)
        /**
         * Maximum heap size in kilobytes.
         */
        private val MAX_MEMORY = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        private const val CACHE_SIZE_DIVISOR = 8
        /**
         * One eighth of the heap in kilobytes, used as an entry count. For example, a 256 MB heap
         * gives 262144 / 8 = 32768.
         */
        private val CACHE_SIZE = MAX_MEMORY / CACHE_SIZE_DIVISOR

        private fun getMarkersFromState(castStateInterface: MarkersStateInterface): Map<MarkerType, LatLng> {
            return castStateInterface.markers
        }

        /**
         * The origin needs an origin marker and no requesting-accept state. In proposal list and
         * expense code states it must also be far from the pickup; in all other states that check
         * falls back to true.
         */
        private fun shouldShowOriginMarker(
            bookingMarkersViewModel: BookingMarkersViewModel,
            castStateInterface: MarkersStateInterface,
        ): Boolean {
            val originMarker = castStateInterface.getMarker(MarkerType.ORIGIN_MARKER)
            return !bookingMarkersViewModel.isRequestingAccept() &&
                originMarker != null &&
                bookingMarkersViewModel.ifStateOfAnyReturnOrElse(
                    listOf(ProposalsListState::class.java, PrescheduleProposalsListState::class.java, ProposalExpenseCodeState::class.java),
                    { state: BaseRiderTripState<*> -> isFarFromPickup(castStateInterface, originMarker, state) },
                    true
                )
        }

        /**
         * Distance is in metres. Origins within 10 m of the pickup count as near, and a missing
         * pickup counts as far.
         */
        private fun isFarFromPickup(
            castStateInterface: MarkersStateInterface,
            originMarker: LatLng,
            state: BaseRiderTripState<*>,
        ): Boolean {
            val pickupMarker = castStateInterface.getMarker(MarkerType.PICKUP_MARKER)
            return pickupMarker == null || SphericalUtil.computeDistanceBetween(
                originMarker,
                pickupMarker
            ) > 10
        }

        private fun hasDestinationMarker(castStateInterface: MarkersStateInterface): Boolean {
            return castStateInterface.getMarker(MarkerType.DESTINATION_MARKER) != null
        }

        private fun hasPickupMarker(castStateInterface: MarkersStateInterface): Boolean {
            return castStateInterface.getMarker(MarkerType.PICKUP_MARKER) != null
        }

        /**
         * Trip details hide the line first. Otherwise both origin and pickup markers must be
         * visible before the state's own action is used.
         */
        private fun getOriginPickupGeodesicActionFor(
            bookingMarkersViewModel: BookingMarkersViewModel,
            markersStateInterface: MarkersStateInterface,
        ): GeodesicLineAction =
            if (bookingMarkersViewModel.drawerScreenStore.currentScreen.value is TripDetailsDrawerScreen) {
                GeodesicLineAction.HIDE
            } else {
                if (bookingMarkersViewModel.isMarkerVisible(MarkerType.ORIGIN_MARKER) &&
                    bookingMarkersViewModel.isMarkerVisible(MarkerType.PICKUP_MARKER)
                ) {
                    markersStateInterface.originPickupGeodesicLineAction
                } else {
                    GeodesicLineAction.HIDE
                }
            }

        private fun getMarkersForObj(
            markersStateInterface: MarkersStateInterface,
        ): Map<MarkerType, LatLng> = markersStateInterface.markers

        /**
         * Trip details hide the line. Otherwise the state's own origin-destination action is
         * returned unchanged.
         */
        private fun getOriginDestinationGeodesicActionFor(
            bookingMarkersViewModel: BookingMarkersViewModel,
            markersStateInterface: MarkersStateInterface,
        ): GeodesicLineAction =
            if (bookingMarkersViewModel.drawerScreenStore.currentScreen.value is TripDetailsDrawerScreen) {
                GeodesicLineAction.HIDE
            } else {
                markersStateInterface.originDestinationGeodesicLineAction
            }

        /**
         * Predicate for ifStateOfAnyReturnOrElse: any state that matched the listed classes yields
         * true.
         */
        private fun State<*>.alwaysTrue() = true
    }

    private fun getOriginAddressForState(
        bookingMarkersViewModel: BookingMarkersViewModel,
        castState: ProposalState<*>,
    ) = bookingMarkersViewModel.getOriginAddressOrUnknown(castState)

    private fun getDestinationAddressForState(
        bookingMarkersViewModel: BookingMarkersViewModel,
        castState: ProposalState<*>,
    ) = bookingMarkersViewModel.getDestinationAddressOrUnknown(castState)

    /**
     * Posts a bounds camera update only when both origin and destination markers are present in
     * the map.
     */
    private fun moveCameraToMarkers(markersFromState: Map<MarkerType, LatLng>?) {
        markersFromState?.let {
            if (it.isNotEmpty() && markersFromState[MarkerType.ORIGIN_MARKER] != null && markersFromState[MarkerType.DESTINATION_MARKER] != null) {
                val origin = markersFromState[MarkerType.ORIGIN_MARKER]
                val destination = markersFromState[MarkerType.DESTINATION_MARKER]

                val cameraUpdate =
                    if (origin != null && destination != null)
                        newCameraForBounds(origin, destination)
                    else null
                cameraUpdate?.let {
                    ViaRiderApplication.getInstance().eventBus
                        .post(MapAnimateEvent(MapCameraUpdatePayload(it)))
                }
            }
        }
    }

    /**
     * Centres the camera on a single point at a fixed zoom of 17.
     */
    private fun newCameraForLocation(location: LatLng): CameraUpdate =
        CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(location)
                .zoom(17f)
                .build()
        )
    /**
     * Measures the heading from the pickup toward the origin. Mostly north–south headings (|h| <=
     * 60 or >= 120) pad by half the pickup bubble height; east–west ones by half its width. For
     * example, a heading of 90 pads by pickupWidth / 2 on every side.
     */
    private fun newCameraForOriginPickup(origin: LatLng, pickup: LatLng): CameraUpdate {
        val heading = SphericalUtil.computeHeading(pickup, origin)
        val latLngBounds = LatLngBounds.Builder()
            .include(origin)
            .include(pickup)
            .build()
        val offset = if (abs(heading) <= 60 || abs(heading) >= 120) pickupHeight / 2 else pickupWidth / 2
        return CameraUpdateFactory.newLatLngBounds(
            latLngBounds,
            offset
        )
    }
    /**
     * Fits origin and destination while leaving room for the bubbles. The heading decides both the
     * fixed padding and whether a square fit area is used.
     */
    private fun newCameraForBounds(origin: LatLng, destination: LatLng): CameraUpdate {
        val heading = SphericalUtil.computeHeading(origin, destination)
        // Width reserved for bubbles: the larger of 75% of proposalBubbleWidth and the wider
        // recorded bubble. For example, 524 * 0.75 = 393 against sizes 300 and 420 gives 420.
        val markersSum =
            max((proposalBubbleWidth * 0.75f).toInt(), max(pickupWidth, dropoffWidth))
        // Near-vertical routes get spacer_48 padding; others get none.
        val cameraPaddingCorrection =
            if (abs(heading) <= 60 || abs(heading) >= 120)
                getApplication<Application>().resources.getDimensionPixelOffset(R.dimen.spacer_48)
            else 0
        // Uses half the available map height, because divideHeight is true.
        val offset = computeBoundsSize(heading, getAvailableMapHeight(), markersSum, true)
        val latLngBounds = LatLngBounds.Builder()
            .include(origin)
            .include(destination)
            .build()

        LOGGER.error("offset = $cameraPaddingCorrection boundsSize = $offset")

        // A size of 0 means plain bounds with the heading-based padding. Otherwise the bounds are
        // fitted into an offset-by-offset pixel area with proposal_rv_top_view_margin padding.
        return if (offset == 0) CameraUpdateFactory.newLatLngBounds(latLngBounds,
            cameraPaddingCorrection)
        else CameraUpdateFactory.newLatLngBounds(
            latLngBounds,
            offset,
            offset,
            getApplication<Application>().resources.getDimensionPixelOffset(R.dimen.proposal_rv_top_view_margin)
        )
    }
}
