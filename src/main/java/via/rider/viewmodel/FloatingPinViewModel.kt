/*
 * Drives the map's floating pin and POI marker while the rider is in idle booking states. It turns
 * the current state-machine state into visibility values exposed as LiveData, a pin drawable, and
 * the address-bubble label and text. Visibility is recomputed on every drawer-state emission and
 * on every state change, and an open drawer hides both markers. The POI value is written before
 * the pin value in both places, because the pin is computed as visible only while the POI value is
 * already VISIBLE. isSettingOrigin decides origin versus destination mode, which selects the
 * drawable, labels, address text and the event the bubble click dispatches.
 */
package via.rider.viewmodel

import android.app.Application
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.launch
import via.rider.ViaRiderApplication
import via.rider.configurations.CustomIcon
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ObjectUtils
import via.rider.repository.SeasonalConfigRepository
import via.rider.statemachine.events.idle.ClickDestinationAddressBubbleViewEvent
import via.rider.statemachine.events.idle.ClickOriginAddressBubbleViewEvent
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.RefreshEmailVerificationSetDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInDestinationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginPoiMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToOriginManualSelectionState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithLineDetailsSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithLineDetailsSelectedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.util.DrawableUtils
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener

/**
 * Typed on a nullable IdleState, so getCurrentState can return null; isSettingOrigin, isMapMoving
 * and getPinDrawable treat null as not origin, not moving and disabled marker.
 */
class FloatingPinViewModel(application: Application) :
    ViaRiderStateMachineViewModel<IdleState<*>?>(application) {
    /**
     * Resolved from the application context when the model is built; whenever it reports open,
     * both visibility values are forced to GONE.
     */
    val drawerManager: DrawerRouter =
        DrawerEntryPoint.drawerOf(application.applicationContext)

    // Main helper function to check if origin pin is shown.
    private fun isSettingOrigin(): Boolean {
        // The boolean reads as state != null && ((settings enabled && destination-group match) ||
        // origin-group match). With the settings flag on, an exact SetDestinationState counts as
        // origin mode; with it off, that same state gives false. The first two checks compare
        // classes exactly, so subclasses of SetDestinationState do not match there.
        val state: State<*>? = getCurrentState()
        return state != null
                && (getManagerProvider().settingsManager.isEnabled
                && (SetDestinationState::class.java == state.javaClass
                || SetDestinationMapMovingState::class.java == state.javaClass
                || ObjectUtils.isInstanceOfAny(
            state,
            RefreshEmailVerificationSetDestinationState::class.java,
            RequestingWavToggleInDestinationState::class.java
        ))
                || ObjectUtils.isInstanceOfAny(
            state,
            SetOriginState::class.java,
            SetDestinationMovingToOriginFavoriteMarkerState::class.java,
            SetDestinationAfterProposalState::class.java,
            SetDestinationMovingToOriginCurrentLocationState::class.java,
            IdleChangePlusOneTypesState::class.java,
            SetDestinationMovingToOriginPoiMarkerState::class.java,
            SetOnMapDestinationMovingToOriginManualSelectionState::class.java
        ))
    }

    // Controls floating pin visibility
    private val poiVisibility: MutableLiveData<Int?> = MutableLiveData<Int?>(View.VISIBLE)
    /**
     * Both values start VISIBLE and keep that value until the first drawer emission or state
     * change recomputes them.
     */
    private val pinVisibility: MutableLiveData<Int?> = MutableLiveData<Int?>(View.VISIBLE)

    init {
        // Hides both pins while the drawer is open and restores them once it closes
        viewModelScope.launch {
            // The emitted drawer value is not read; each emission only triggers a fresh isOpen()
            // query.
            drawerManager.drawerStateFlow().collect {
                if (drawerManager.isOpen()) {
                    poiVisibility.setValue(View.GONE)
                    pinVisibility.setValue(View.GONE)
                } else {
                    // POI visibility must be set first, because computeOriginVisibility reads
                    // poiVisibility's current value.
                    poiVisibility.setValue(computeDestinationVisibility())
                    pinVisibility.setValue(computeOriginVisibility())
                }
            }
        }
    }

    /**
     * Returns GONE at once unless the POI value is currently VISIBLE. Otherwise the helper gets
     * four allowed setting states, eight excluded moving, editing and transit-detail states, a
     * mapper yielding VISIBLE and a GONE fallback. For example, a visible POI with SetOriginState
     * gives VISIBLE, while EditOriginAddressState gives GONE.
     */
    private fun computeOriginVisibility(): Int {
        var visibility: Int = View.GONE
        val isPoiVisible: MutableLiveData<Int?> = poiVisibility
        val value = isPoiVisible.getValue()
        if (value == View.VISIBLE) {
            visibility = ifStateOfAnyAndIsNotReturnOrElse<State<*>?>(
                mutableListOf<Class<out IdleState<*>>?>(
                    SetOriginState::class.java,
                    SetDestinationState::class.java,
                    SetOnMapOriginState::class.java,
                    SetOnMapDestinationState::class.java
                ),
                mutableListOf<Class<out IdleState<*>>?>(
                    SetDestinationMapMovingState::class.java,
                    SetOriginMapMovingState::class.java,
                    SetOnMapDestinationMapMovingState::class.java,
                    SetOnMapOriginMapMovingState::class.java,
                    EditOriginAddressState::class.java,
                    EditDestinationAddressState::class.java,
                    OriginPoiPublicTransportWithLineDetailsSelectedState::class.java,
                    DestinationPoiPublicTransportWithLineDetailsSelectedState::class.java
                ),
                { state: IdleState<*>? -> markVisible(state) },
                View.GONE
            )
        }
        return visibility
    }

    /**
     * True only for SetOriginState or SetDestinationState whose payload reports isInZone; any
     * other state yields false.
     */
    fun isInZoneSetState(): Boolean {
        return ifStateOfAnyReturnOrElse<IdleState<*>?, Boolean?, Boolean?>(
            mutableListOf<Class<out IdleState<*>?>?>(
                SetOriginState::class.java,
                SetDestinationState::class.java
            ),
            { castState: IdleState<*>? ->
                isInZoneForPin(
                    castState
                )
            },
            false
        )
    }

    /**
     * False for a null state, because the is-check fails on null.
     */
    val isMapMoving: Boolean
        get() = getCurrentState() is MapMovingStateInterface

    /**
     * Any IdleState gives VISIBLE except the four origin and destination POI-selected states. In
     * those states, and outside idle states, the fallback is GONE, which also hides the pin on the
     * next computeOriginVisibility.
     */
    private fun computeDestinationVisibility(): Int {
        return ifStateOfAnyAndIsNotReturnOrElse<State<*>?>(
            mutableListOf<Class<out IdleState<*>?>?>(IdleState::class.java),
            listOf(
                OriginPoiPublicTransportWithLineDetailsSelectedState::class.java,
                DestinationPoiPublicTransportWithLineDetailsSelectedState::class.java,
                OriginPoiMarkerSelectedState::class.java,
                DestinationPoiMarkerSelectedState::class.java
            ),
            { state: IdleState<*>? -> markPoiVisible(state) },
            View.GONE
        )
    }

    /**
     * For an idle state, uses the destination short name or its localized prompt; outside idle
     * states it uses the same prompt directly.
     */
    private val defaultDestinationText: String?
        get() = ifStateReturnOrElse<String?, IdleState<*>?>(
            IdleState::class.java,
            { state: IdleState<*>? -> resolveDestinationLabel(state) },
            ViaRiderApplication.getInstance().getLocalizedContext().getString(R.string.where_would_you_like_to_go)
        )

    /**
     * Unlike isInZoneSetState, this accepts any IdleState before reading the payload's zone flag.
     */
    fun isInZoneAddress(): Boolean {
        return ifStateReturnOrElse<Boolean?, IdleState<*>?>(
            IdleState::class.java,
            { castState: IdleState<*>? ->
                isInZoneForAddress(
                    castState
                )
            },
            false
        )
    }

    /**
     * Falls back to an empty string outside idle states; inside them, resolveOriginLabel supplies
     * the short name or the localized pickup default.
     */
    private val defaultOriginText: String?
        get() = ifStateReturnOrElse<String?, IdleState<*>?>(
            IdleState::class.java,
            { state: IdleState<*>? -> resolveOriginLabel(state) },
            ""
        )

    val pinVisibilityData: LiveData<Int?>
        /**
         * @return the live data for the pin visibility
         */
        get() = pinVisibility

    /**
     * The origin check comes first, so a SetDestinationState that isSettingOrigin accepts gets the
     * origin pin. Each pin icon is combined with the disabled-marker icon; every other case,
     * including a null state, returns the disabled marker alone.
     */
    fun getPinDrawable(): Drawable {
        return if (getCurrentState() != null) {
            if (isSettingOrigin()) {
                DrawableUtils.combine(
                    SeasonalConfigRepository.getInstance().getIcon(CustomIcon.ORIGIN_PIN),
                    SeasonalConfigRepository.getInstance().getIcon(CustomIcon.MARKER_DISABLED, false)
                )
            } else if (getCurrentState() is SetDestinationState<*>) {
                DrawableUtils.combine(
                    SeasonalConfigRepository.getInstance().getIcon(CustomIcon.DESTINATION_PIN),
                    SeasonalConfigRepository.getInstance().getIcon(CustomIcon.MARKER_DISABLED, false)
                )
            } else {
                SeasonalConfigRepository.getInstance().getIcon(CustomIcon.MARKER_DISABLED, false)
            }
        } else {
            SeasonalConfigRepository.getInstance().getIcon(CustomIcon.MARKER_DISABLED, false)
        }
    }

    val poiVisibilityData: LiveData<Int?>
        /**
         * @return the live data for the poi visibility
         */
        get() = poiVisibility

    /**
     * Dispatches the origin or the destination click event, chosen by the same mode check that
     * picks the bubble text.
     */
    fun onClickAddressBubble(view: View?) {
        if (isSettingOrigin()) {
            this.getStateMachine().dispatch(Event.Builder<State<*>?>(ClickOriginAddressBubbleViewEvent::class.java))
        } else {
            this.getStateMachine().dispatch(Event.Builder<State<*>?>(ClickDestinationAddressBubbleViewEvent::class.java))
        }
    }

    override fun onStateChanged(
        newState: State<*>?,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType?
    ) {
        // Same drawer override and poi-then-pin order as the init collector, so both paths produce
        // the same values for the same state.
        if (drawerManager.isOpen()) {
            poiVisibility.setValue(View.GONE)
            pinVisibility.setValue(View.GONE)
        } else {
            poiVisibility.setValue(computeDestinationVisibility())
            pinVisibility.setValue(computeOriginVisibility())
        }
        // Visibility is updated before the superclass handles the change.
        super.onStateChanged(newState, previousState, stateChangeType)
    }

    /**
     * Chooses the origin or destination text by mode; each getter re-reads the current state on
     * every access.
     */
    val addressText: String?
        get() = if (isSettingOrigin()) {
            defaultOriginText
        } else {
            defaultDestinationText
        }

    val modeLabel: String?
        get() = if (isSettingOrigin()) {
            ViaRiderApplication.getInstance().getLocalizedContext().getString(R.string.origin)
        } else {
            ViaRiderApplication.getInstance().getLocalizedContext().getString(R.string.destination)
        }

    /**
     * In origin mode, isInZoneSetState picks the in-zone up icon over the plain one; in
     * destination mode, it picks the in-zone down icon over the plain one.
     */
    @get:DrawableRes
    val pinDrawableRes: Int
        get() = if (isSettingOrigin()) {
            if (isInZoneSetState()) R.drawable.ic_pu_right_up else R.drawable.ic_right_up
        } else {
            if (isInZoneSetState()) R.drawable.ic_do_right_down else R.drawable.ic_right_down
        }

    /**
     * Joins the mode label and the address text with a single space.
     */
    val fullLabel: String?
        get() = modeLabel + " " + this.addressText

    companion object {
        private val logger: ViaLogger? = ViaLogger.getLogger(FloatingPinViewModel::class.java)

        /**
         * The non-null assertion relies on the caller passing a state the helper has already
         * matched as idle.
         */
        private fun isInZoneForAddress(castState: IdleState<*>?): Boolean? {
            return castState!!.getStatePayload().isInZone()
        }

        /**
         * Ignores the state; matching the state lists is what decides visibility, so any match
         * maps to VISIBLE.
         */
        private fun markVisible(state: IdleState<*>?): Int? {
            return View.VISIBLE
        }

        private fun isInZoneForPin(castState: IdleState<*>?): Boolean? {
            return castState!!.getStatePayload().isInZone()
        }

        private fun markPoiVisible(state: IdleState<*>?): Int? {
            return View.VISIBLE
        }

        /**
         * The short-name lookup runs through resolveOrNull, and takeIf drops null or empty
         * results, so the localized pickup default is used instead.
         */
        private fun resolveOriginLabel(state: IdleState<*>?): String? {
            return ObjectUtils.resolveOrNull<String?>(
                { originShortName(state) }).takeIf { s: String? ->
                !s.isNullOrEmpty()
            }
                ?: ViaRiderApplication.getInstance().getLocalizedContext().getString(R.string.pickup_default_address)
        }

        /**
         * Same pattern as the origin label, falling back to the localized destination prompt.
         */
        private fun resolveDestinationLabel(state: IdleState<*>?): String? {
            return ObjectUtils.resolveOrNull<String?>(
                { destinationShortName(state) }).takeIf { s: String? ->
                !s.isNullOrEmpty()
            }
                ?: ViaRiderApplication.getInstance().getLocalizedContext().getString(R.string.where_would_you_like_to_go)
        }

        /**
         * Follows the payload to the origin address's short name and asserts the state is
         * non-null.
         */
        private fun originShortName(state: IdleState<*>?): String? {
            return state!!.getPayload().getOriginAddress().getShortName()
        }

        private fun destinationShortName(state: IdleState<*>?): String? {
            return state!!.getPayload().getDestinationAddress().getShortName()
        }
    }
}
