/*
 * Shows the public transport timetable for the origin or destination stop held in the current idle
 * trip state, and reports what the rider does with it. loadPoiFromState reads the stop from the
 * state, wires the date-time, route and line-details callbacks, and asks the shared timetable view
 * model to load. Responses and errors come back through observers that fill the view, log
 * analytics and, on error, offer a dialog that dismisses the stop selection.
 * observeTimetableRefresh must be called with the host activity so that periodic refreshes reload
 * the data and error dialogs have an activity to show in. Picking a manual time or line details,
 * dismissing, or leaving the timetable state stops the periodic refresh.
 */
package via.rider.components.pubtrans

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import via.rider.analytics.AnalyticsManager
import via.rider.analytics.logs.trip.publictransport.PoiDetailsImpressionAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PoiViewType
import via.rider.analytics.logs.trip.publictransport.PublicTransportManualSelectTimeAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PublicTransportTimetableUpdateScheduleAnalyticsLog
import via.rider.components.pubtrans.interfaces.DateTimeListener
import via.rider.components.pubtrans.recycler.LineDetailsRecycler.LineDetailsClickListener
import via.rider.databinding.TimetableViewBinding
import via.rider.features.accessible_poi.viewmodel.AccessiblePoiViewModel
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.frontend.response.PublicTransportTimetableResponse
import via.rider.infra.R
import via.rider.infra.logging.ViaLogger
import via.rider.interfaces.DimensionsProvider
import via.rider.repository.entities.PoiEntity
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.map.ClickDismissPoiSelectionAnimationFinishedEvent
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface
import via.rider.uimodel.TimetableParams
import via.rider.util.DialogUtils
import via.rider.viewmodel.IdleViewModel
import via.smvvm.BaseBindingView
import via.statemachine.Event

class PublicTransportTimetableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseBindingView<TimetableViewBinding, IdleViewModel>(context, attrs, defStyleAttr), DimensionsProvider {

    private var timetableViewModel: PublicTransportTimetableViewModel
    private val accessiblePoiViewModel: AccessiblePoiViewModel

    private var openLineDetailsListener: LineDetailsClickListener? = null

    /**
     * Id of the stop last loaded; loadPoiFromState compares it with the state's stop to skip
     * rebuilding when the same stop is shown again.
     */
    private var externalId: String? = null
    var activity: Activity? = null
        private set
    private var poiUuid: String? = null
    private var poiEntity: PoiEntity? = null
    /**
     * Both coordinate fields receive the same stop position and are passed as separate
     * TimetableParams arguments.
     */
    private var poiLatLngSecond: LatLng? = null
    private var poiLatLng: LatLng? = null
    private var isOrigin = false
    // Time that was selected before the current one
    private var selectedTimestamp: Long? = null
    /**
     * Time the timetable is requested for, in epoch milliseconds; it is reset to now on each
     * loadPoiFromState and replaced by the date-time picker.
     */
    private var selectedTime: Long = 0
    /**
     * Response id of the last response, set on each response and attached to analytics logs.
     */
    private var responseUuid: String? = null

    override fun getLayoutResourceId(): Int =
        com.ridewithvia.lou.saintlouis.R.layout.public_transportation_timetable_view

    init {
        // Both view models come from the host activity's ViewModelProvider, so the context must be
        // a FragmentActivity and the instances are shared with other components of that activity.
        timetableViewModel = ViewModelProvider(this.context as FragmentActivity).get(PublicTransportTimetableViewModel::class.java)
        accessiblePoiViewModel = ViewModelProvider(context as FragmentActivity).get(AccessiblePoiViewModel::class.java)
    }

    fun loadPoiFromState() {
        // Casts the current state to IdleState, so calling this outside an idle state throws
        // ClassCastException; origin mode is chosen when the state is a SetOriginState.
        val state = viewModel.getCurrentState() as IdleState
        val payload = state.payload
        isOrigin = viewModel.getCurrentState() is SetOriginState
        selectedTime = System.currentTimeMillis()

        poiEntity = if (isOrigin) {
            payload.originPoiEntity
        } else {
            payload.destinationPoiEntity
        }

        // Setup and reload run only when the stop has no external id or differs from the one last
        // loaded; e.g. reopening stop A right after A keeps the old listeners and data, though
        // selectedTime was already reset to now.
        if (poiEntity?.externalId == null || externalId != poiEntity?.externalId) {
            if (poiEntity == null) {
                logger.error("PoiEntity is null, can't continue with PublicTransportTimetableView")
                return
            }
            val poi = poiEntity
            if (poi != null) {
                poiUuid = poi.uuid
                externalId = poi.externalId
                poiLatLngSecond = poi.latLng
                poiLatLng = poi.latLng
                binding.timetableView.title = poi.title
                accessiblePoiViewModel.setPoi(poi)
                // The link is read from poiEntity at click time, not from the captured poi.
                binding.timetableView.accessibilityMoreInfoImg.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(poiEntity?.accessibilityURL))
                    context.startActivity(intent)
                }
            }
            // The picker reads selectedTime as its current value; on a new pick the old time moves
            // to selectedTimestamp so analytics can report the change.
            binding.timetableView.dateTimeListener = object : DateTimeListener {
                override val timestamp: Long
                    get() = selectedTime

                override fun onDateTimeSelected(timestamp: Long) {
                    selectedTimestamp = selectedTime
                    selectedTime = timestamp
                    refreshTimetable()
                }
            }

            binding.timetableView.setListeners(
                TimetableRouteCallback(this),
                View.OnClickListener { onManualTimeSelected(it) },
                LineDetailsClickListener { notifyLineDetailsClick(it) }
            )

            refreshTimetable()
        }
    }

    // Progress updates are ignored
    private val progressObserver: Observer<Boolean>
        get() = Observer { }

    /**
     * Each access builds a new observer. On a response it stores the response id, fills the view
     * for the current time and direction, logs analytics as a success, then tells the view model
     * the response arrived.
     */
    private val responseObserver: Observer<PublicTransportTimetableResponse?>
        get() = object : Observer<PublicTransportTimetableResponse?> {
            override fun onChanged(response: PublicTransportTimetableResponse?) {
                responseUuid = response?.getUUID()
                binding.timetableView.setTimetableData(response, selectedTime, isOrigin)
                trackTimetableAnalytics(response, true, null)
                timetableViewModel.onResponseReceived()
            }
        }

    private val errorObserver: Observer<Exception>
        get() = object : Observer<Exception> {
            override fun onChanged(throwable: Exception) {
                // Falls back to the generic server error text when the exception has no message or
                // an empty one.
                val description = if (TextUtils.isEmpty(throwable.message)) {
                    context.getString(R.string.error_server)
                } else {
                    throwable.message
                }
                // Analytics for the failure are logged only when the dialog button is pressed,
                // which then stops refreshing and dismisses the stop selection.
                DialogUtils.showDialog(activity, description, DialogInterface.OnClickListener { _, _ ->
                    trackTimetableAnalytics(null, false, description)
                    dispatchDismissPoiSelection()
                })
            }
        }

    /**
     * Logs the manual selection with the current time and response id, then hands off with no
     * timetable item, so both range timestamps passed on are null.
     */
    private fun onManualTimeSelected(v: View) {
        AnalyticsManager.getInstance(context).trackAnalyticsLog(
            PublicTransportManualSelectTimeAnalyticsLog(poiEntity, selectedTime, isOrigin, responseUuid, "/public_transit/timetable/get", "station_details")
        )
        loadSchedule(null)
    }

    fun observeTimetableRefresh(activity: Activity) {
        this.activity = activity
        // Observed with the activity's lifecycle. Each true value reloads with the current params,
        // updates only the displayed data without analytics or a new responseUuid, and restarts
        // the refresh cycle.
        timetableViewModel.getRefreshState().observe(activity as LifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(value: Boolean?) {
                if (value == true) {
                    timetableViewModel.loadTimetable(
                        context as LifecycleOwner,
                        createRequestParams(),
                        Observer { },
                        Observer { response ->
                            binding.timetableView.setTimetableData(response, selectedTime, isOrigin)
                        },
                        Observer { }
                    )
                    timetableViewModel.startRefresh()
                }
            }
        })
    }

    private fun dispatchDismissPoiSelection() {
        // Refresh is stopped before the dismiss event is dispatched to the global trip state
        // machine.
        timetableViewModel.stopRefresh()
        TripStateMachine.getInstance().dispatch(
            Event.Builder(ClickDismissPoiSelectionAnimationFinishedEvent::class.java)
        )
    }

    private fun createRequestParams(): TimetableParams {
        // Built fresh at each load, so it always carries the latest selectedTime and stop.
        return TimetableParams(externalId, poiLatLng, poiLatLngSecond, selectedTime, poiEntity?.walkingTimeToWlp)
    }

    private fun loadSchedule(item: PublicTransportTimetableItem?) {
        timetableViewModel.stopRefresh()
        // Refresh is stopped before the chosen item's time range and the stop are handed to the
        // idle view model.
        viewModel.onTimetableSelected(item?.getFromTimestampInMillis(), item?.getToTimestampInMillis(), poiEntity)
    }

    private fun notifyLineDetailsClick(item: PublicTransportTimetableItem) {
        timetableViewModel.stopRefresh()
        // Without a registered listener the click is only logged as an error; refresh has already
        // been stopped either way.
        if (openLineDetailsListener == null) {
            logger.error("openLineDetailsClickListener cannot be null")
        } else {
            openLineDetailsListener?.onLineDetailsClick(item)
        }
    }

    private fun refreshTimetable() {
        // Does nothing until a stop is loaded; otherwise shows the chosen time and a loading state
        // before requesting.
        if (poiEntity != null) {
            binding.timetableView.setDateTime(selectedTime, true)
            binding.timetableView.showLoading()
            timetableViewModel.loadTimetable(context as LifecycleOwner, createRequestParams(), progressObserver, responseObserver, errorObserver)
        }
    }

    // A changed time is logged as a schedule update, otherwise as a details impression
    private fun trackTimetableAnalytics(response: PublicTransportTimetableResponse?, success: Boolean, errorMessage: String?) {
        // The schedule-update log is used only when a previous time exists and differs from
        // selectedTime; e.g. picking 10:30 after 10:00 logs an update, while the first load, with
        // selectedTimestamp null, logs an impression.
        if (selectedTimestamp != null && (selectedTimestamp == null || selectedTimestamp != selectedTime)) {
            AnalyticsManager.getInstance(context).trackAnalyticsLog(
                PublicTransportTimetableUpdateScheduleAnalyticsLog(response, poiEntity, success, errorMessage, isOrigin, responseUuid, selectedTimestamp, selectedTime)
            )
        } else {
            AnalyticsManager.getInstance(context).trackAnalyticsLog(
                PoiDetailsImpressionAnalyticsLog(response, poiEntity, selectedTime, success, errorMessage, isOrigin, responseUuid, PoiViewType.Routing)
            )
        }
    }

    override fun onViewModelSet(viewModel: IdleViewModel?) {
        super.onViewModelSet(viewModel)
        // When the new view model is null or its state is not a timetable state, the periodic
        // refresh is stopped.
        if (viewModel?.getCurrentState() !is IdlePublicTransportationTimetableInterface) {
            timetableViewModel.stopRefresh()
        }
    }

    override fun bindViewModel(idleViewModel: MutableLiveData<IdleViewModel>) {
        binding.viewModel = idleViewModel
    }

    fun setOpenLineDetailsClickListener(openLineDetailsClickListener: LineDetailsClickListener) {
        this.openLineDetailsListener = openLineDetailsClickListener
    }

    companion object {
        private val logger = ViaLogger.getLogger(PublicTransportTimetableView::class.java)
    }
}
