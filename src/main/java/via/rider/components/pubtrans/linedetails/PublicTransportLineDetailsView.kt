/*
 * Shows the stop-by-stop details of the public transport line the rider picked from a timetable,
 * as a view bound to the shared IdleViewModel. bindTimetableItem must run first: it reads the
 * current trip state to choose the origin or destination POI, wires the list's time picker and row
 * clicks, and starts a fetch through an activity-scoped PublicTransportLineDetailsViewModel. A
 * successful response is saved to the line info repository, drawn in the list, sent to the map as
 * a view action and logged. An error opens a dialog whose button logs the failure and closes the
 * details through TripStateMachine.
 */
package via.rider.components.pubtrans.linedetails

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import via.rider.analytics.AnalyticsManager
import via.rider.analytics.logs.trip.publictransport.PublicTransportLineDetailsImpressionAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PublicTransportLineDetailsUpdateScheduleAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PublicTransportManualSelectTimeAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PublicTransportSelectDepartureTimeAnalyticsLog
import via.rider.components.pubtrans.interfaces.DateTimeListener
import via.rider.components.pubtrans.linedetails.list.LineDetailsListView
import via.rider.components.pubtrans.utils.PublicTransportLineUtils
import via.rider.databinding.PublicTransportLineDetailsBinding
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.infra.R
import via.rider.infra.logging.ViaLogger
import via.rider.interfaces.DimensionsProvider
import via.rider.repository.entities.PoiEntity
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.map.ClickCloseLineDetailsEvent
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.interfaces.IdlePublicTransportationLineDetailsInterface
import via.rider.statemachine.viewaction.LineDetailsViewAction
import via.rider.uimodel.LineDetailsRequest
import via.rider.util.DialogUtils
import via.rider.util.PoiEntityUtils
import via.rider.viewmodel.IdleViewModel
import via.smvvm.BaseBindingView
import via.smvvm.ViewAction
import via.statemachine.Event

/**
 * The context must be a FragmentActivity, because init casts it to one, and later fetches cast it
 * to LifecycleOwner; any other context throws ClassCastException.
 */
@SuppressLint("ViewConstructor")
class PublicTransportLineDetailsView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseBindingView<PublicTransportLineDetailsBinding, IdleViewModel>(context, attrs, defStyleAttr),
    DimensionsProvider {

    /**
     * It is scoped to the hosting activity through ViewModelProvider(activity), so other views of
     * the same activity share this instance and its state.
     */
    private var lineDetailsViewModel: PublicTransportLineDetailsViewModel
    private var originLatLng: LatLng? = null
    private var destinationLatLng: LatLng? = null
    private var timetableItem: PublicTransportTimetableItem? = null
    /**
     * Departure time in milliseconds, first set from the item's fromTimestamp in seconds; for
     * example 3600 s becomes 3,600,000 ms, and lineDetailsRequest divides it back to seconds.
     */
    private var timestampMillis: Long = 0

    /**
     * Time that was shown before the rider's last manual time pick; it stays null until a pick
     * happens, and trackLineInfo compares it with timestampMillis.
     */
    private var pendingTimestamp: Long? = null
    private var activity: Activity? = null
    private var poiUuid: String? = null
    private var poiEntity: PoiEntity? = null
    private var isFromOrigin = false
    /**
     * Chooses what a row click does: true sends the rider to a manual time choice, false selects
     * the departure.
     */
    private var isValidPoi = false
    /**
     * Uuid of the latest saved response, attached to every analytics log; it is null until a
     * response arrives.
     */
    private var responseUuid: String? = null

    init {
        val activity = this.context as FragmentActivity
        lineDetailsViewModel =
            ViewModelProvider(activity)[PublicTransportLineDetailsViewModel::class.java]
    }

    override fun getLayoutResourceId(): Int {
        return com.ridewithvia.lou.saintlouis.R.layout.public_transportation_line_details_view
    }

    override fun bindLiveData(idleViewModel: MutableLiveData<IdleViewModel>?) {
        binding.setViewModel(idleViewModel)
    }


    // Reloads the line details whenever the view model asks for a refresh.
    fun bindActivity(activity: Activity?) {
        if (activity != null) {
            this.activity = activity
            // When the reload flag emits true, the line is fetched again with a request built from
            // the current fields. This path only saves the response and its uuid: it shows no
            // progress, leaves the list and map unchanged, and only logs errors.
            lineDetailsViewModel.getShouldReload()
                .observe(activity as LifecycleOwner, object : Observer<Boolean> {
                    override fun onChanged(show: Boolean) {
                        if (show == true) {
                            lineDetailsViewModel.fetchLineInfo(
                                context as LifecycleOwner,
                                lineDetailsRequest,
                                Observer<Boolean> { },
                                Observer<GetLineInfoResponse> { response -> setResponse(response) },
                                Observer<Exception> { error ->
                                    LOGGER.error("Failed to reload line details: " + error.message)
                                }
                            )

                            lineDetailsViewModel.onReloadHandled()
                        }
                    }
                })
        }
    }

    override fun onViewModelBound(viewModel: IdleViewModel?) {
        super.onViewModelBound(viewModel)
        val state = viewModel?.getCurrentState()
        // Binding outside the line details state clears the activity-scoped view model.
        if (state !is IdlePublicTransportationLineDetailsInterface) {
            lineDetailsViewModel.reset()
        }
    }

    fun bindTimetableItem(publicTransportTimetableItem: PublicTransportTimetableItem) {
        val payload = viewModel.getCurrentState().payload
        // Being in SetOriginState means the line was picked while choosing the origin, so the
        // origin POI is used; otherwise the destination POI is used.
        val isOrigin = viewModel.getCurrentState() is SetOriginState

        timetableItem = publicTransportTimetableItem
        timestampMillis = publicTransportTimetableItem.fromTimestamp * 1000

        if (isOrigin) {
            poiEntity = payload.originPoiEntity
            // The origin POI is accepted without a check, while the destination POI goes through
            // PoiEntityUtils.isValidPoi.
            isValidPoi = true
            isFromOrigin = true
        } else {
            poiEntity = payload.destinationPoiEntity
            isValidPoi = PoiEntityUtils.isValidPoi(poiEntity)
            isFromOrigin = false
        }

        // With no POI, the details close before any listener is set or fetch started.
        if (poiEntity == null) {
            LOGGER.error("PoiEntity is null, finishing PublicTransportTimetableView")
            closeLineDetails()
            return
        }

        poiEntity?.let {
            poiUuid = it.uuid
            // Both coordinates receive the same POI location.
            originLatLng = it.latLng
            destinationLatLng = it.latLng
            binding.lineDetailsListView.setHeader(publicTransportTimetableItem)
        }

        binding.lineDetailsListView.setDateTimeListener(object : DateTimeListener {
            override fun onDateTimeSelected(timestamp: Long) {
                // Keeps the previous time before overwriting it, so the next log can compare old
                // and new times. For example, shown 1,000,000 and picked 2,000,000 gives a
                // schedule update log; picking the same time gives an impression log.
                pendingTimestamp = timestampMillis
                timestampMillis = timestamp
                loadLineDetails()
            }

            // Lets the list read the current time whenever it needs it.
            override val timestamp: Long get() {
                return timestampMillis
            }
        })

        binding.lineDetailsListView.setItemClickListener(object : LineDetailsListView.LineDetailsItemClickListener {
            override fun onItemClick(position: Int) {
                // With a valid POI the clicked row is ignored. Otherwise the bound item is
                // selected, and the position is used only in the analytics log.
                if (isValidPoi) {
                    onManualTimeSelected()
                } else {
                    onDepartureSelected(publicTransportTimetableItem, position)
                }
            }

        })
        // First fetch for the bound item.
        loadLineDetails()
    }

    private fun onManualTimeSelected() {
        AnalyticsManager.getInstance(context).trackAnalyticsLog(
            PublicTransportManualSelectTimeAnalyticsLog(
                poiEntity,
                timestampMillis,
                isFromOrigin,
                responseUuid,
                "/trip/line/get",
                "line_details"
            )
        )
        // A null item passes null start and end times to onTimetableSelected.
        loadLineInfo(null)
    }

    private fun onDepartureSelected(item: PublicTransportTimetableItem, position: Int) {
        AnalyticsManager.getInstance(context).trackAnalyticsLog(
            PublicTransportSelectDepartureTimeAnalyticsLog(
                poiEntity,
                timestampMillis,
                isFromOrigin,
                responseUuid,
                "/trip/line/get",
                "line_details",
                item.fromTimestampInMillis,
                item.footer,
                position
            )
        )
        loadLineInfo(item)
    }

    private fun loadLineInfo(item: PublicTransportTimetableItem?) {
        // Clears the shared line details state, then hands the chosen times and POI to
        // IdleViewModel, which takes the flow onward.
        lineDetailsViewModel.reset()
        viewModel.onTimetableSelected(
            item?.fromTimestampInMillis,
            item?.toTimestampInMillis,
            poiEntity
        )
    }

    private fun closeLineDetails() {
        lineDetailsViewModel.reset()
        // Dispatches the close event to the shared trip state machine after the view model reset.
        TripStateMachine.getInstance().dispatch(
            Event.Builder(
                ClickCloseLineDetailsEvent::class.java
            ))
    }

    private fun loadLineDetails() {
        // Skips the fetch when no POI was resolved, for example before bindTimetableItem has run.
        if (poiEntity != null) {
            binding.lineDetailsListView.setTimestamp(timestampMillis,false)
            binding.lineDetailsListView.showProgress()
            lineDetailsViewModel.fetchLineInfo(
                context as LifecycleOwner,
                lineDetailsRequest,
                progressObserver,
                responseObserver,
                errorObserver
            )
        }
    }


    /**
     * Built anew on each access from the current fields. Integer division turns 3,600,999 ms into
     * 3600 s, and lineId and the stop sequence are null while no item is bound.
     */
    private val lineDetailsRequest: LineDetailsRequest
        get() {
            return LineDetailsRequest(
                timetableItem?.lineId,
                timestampMillis / 1000,
                timetableItem?.stopSequenceInLine
            )
        }

    /**
     * Progress values are ignored here; the list shows progress itself before each fetch.
     */
    private val progressObserver: Observer<Boolean>
        get() = Observer<Boolean> { }

    private val responseObserver: Observer<GetLineInfoResponse>
        get() = object : Observer<GetLineInfoResponse> {
            override fun onChanged(response: GetLineInfoResponse) {
                // The response is saved first, so the uuid used in the list and the log below
                // comes from this response.
                setResponse(response)
                binding.lineDetailsListView.setLineInfo(
                    response,
                    timestampMillis,
                    isFromOrigin
                )
                val lineStyle = PublicTransportLineUtils.getLineStyle(timetableItem, context)
                viewModel.sendViewAction(
                    ViewAction(
                        "show_line_details_route_on_map",
                        LineDetailsViewAction(response, lineStyle)
                    )
                )
                trackLineInfo(response, true)
                lineDetailsViewModel.onLineInfoShown()
            }
        }

    private val errorObserver: Observer<Exception>
        get() = object : Observer<Exception> {
            override fun onChanged(e: Exception) {
                // When the exception has a null or empty message, the generic server error string
                // is shown instead.
                val message =
                    if (TextUtils.isEmpty(e.message)) context.getString(R.string.error_server) else e.message
                DialogUtils.showErrorDialog(
                    activity,
                    message
                ) { dialogInterface, which ->
                    trackLineInfo(success = false, error = message)
                    closeLineDetails()
                }
            }
        }

    private fun setResponse(response: GetLineInfoResponse?) {
        responseUuid = response?.uuid
        // The response is saved even when it is null.
        RepositoriesContainer.getInstance().getLineInfoResponseRepository
            .save(response)
    }

    // A changed departure time is logged as a schedule update, anything else as an impression.
    private fun trackLineInfo(
        response: GetLineInfoResponse? = null,
        success: Boolean,
        error: String? = null
    ) {
        // pendingTimestamp is not cleared after logging, so later loads keep comparing against the
        // time shown before the last pick.
        if (pendingTimestamp != null && pendingTimestamp != timestampMillis) {
            AnalyticsManager.getInstance(context).trackAnalyticsLog(
                PublicTransportLineDetailsUpdateScheduleAnalyticsLog(
                    response, timetableItem, poiEntity, success, error,
                    isFromOrigin, responseUuid, pendingTimestamp, timestampMillis
                )
            )
        } else {
            AnalyticsManager.getInstance(context).trackAnalyticsLog(
                PublicTransportLineDetailsImpressionAnalyticsLog(
                    response,
                    timetableItem,
                    poiEntity,
                    timestampMillis,
                    success,
                    error,
                    isFromOrigin,
                    responseUuid
                )
            )
        }
    }

    companion object {
        /**
         * One logger is shared by all instances of this view.
         */
        private val LOGGER = ViaLogger.getLogger(
            PublicTransportLineDetailsView::class.java
        )
    }
}
