package via.rider.components.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.service_area.viewmodel.PolygonsViewModel
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.ClickDestinationWhitelistSelectedEvent
import via.rider.statemachine.events.idle.ClickOriginWhitelistSelectedEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.ShowManualSelectionDestinationState
import via.rider.viewmodel.AddressesViewModel
import via.statemachine.Event

/**
 * The home screen's address sheet. It shows the pickup and drop-off panel, collapsed or expanded,
 * or the manual selection list, and remembers which of the idle flows (pickup/drop-off, POI,
 * manual selection, passengers) the sheet belongs to.
 */
class AddressBottomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class ViewType {
        PICKUP_DROPOFF,
        POI_SELECTION,
        MANUAL_SELECTION,
        CHANGE_PASSENGERS
    }

    private val pickupDropoffView = PickupDropoffBottomView(context)
    private val manualSelectionView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** The selected POI's panel: its name and the button that takes it as the pickup or drop-off. */
    private val poiSelectionView = LayoutInflater.from(context).inflate(R.layout.poi_selection_bottom_layout, this, false)

    private var addressesViewModel: MutableLiveData<AddressesViewModel>? = null

    /** Null until a view type is shown. */
    var currentViewType: ViewType? = null
        private set

    /** One of BottomSheetBehavior's STATE_COLLAPSED, STATE_EXPANDED and STATE_HIDDEN. */
    var bottomSheetState: Int = BottomSheetBehavior.STATE_COLLAPSED
        private set

    init {
        addView(pickupDropoffView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(poiSelectionView)
        poiSelectionView.findViewById<View>(R.id.btnPoiSelected).setOnClickListener { addressesViewModel?.value?.onPoiSelected(it) }
        addView(manualSelectionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Binds the pickup and drop-off panel and the POI panel to the addresses view model. */
    fun setAddressesViewModel(addressesViewModel: MutableLiveData<AddressesViewModel>) {
        this.addressesViewModel = addressesViewModel
        pickupDropoffView.setViewModel(addressesViewModel)
    }

    fun showViewType(viewType: ViewType) {
        showViewTypeWithState(BottomSheetBehavior.STATE_COLLAPSED, viewType)
    }

    fun showViewTypeWithState(state: Int, viewType: ViewType) {
        currentViewType = viewType
        visibility = View.VISIBLE
        pickupDropoffView.visibility = if (viewType == ViewType.PICKUP_DROPOFF) View.VISIBLE else View.GONE
        poiSelectionView.visibility = if (viewType == ViewType.POI_SELECTION) View.VISIBLE else View.GONE
        poiSelectionView.findViewById<TextView>(R.id.tvPoiName).text = addressesViewModel?.value?.getSelectedPoiTitle()
        manualSelectionView.visibility = if (viewType == ViewType.MANUAL_SELECTION) View.VISIBLE else View.GONE
        if (viewType == ViewType.MANUAL_SELECTION) showManualSelection()
        setBottomSheetState(state)
    }

    /**
     * The spots of the polygon's whitelist that the state holds: tapping one picks it, the close
     * button dispatches the close event of the state the list was requested in.
     */
    private fun showManualSelection() {
        val machine = TripStateMachine.getInstance()
        val close = ViewModelProvider(findViewTreeViewModelStoreOwner()!!)[PolygonsViewModel::class.java]
            .getCloseEventClass(machine.previousState)
        val selected = if (machine.state is ShowManualSelectionDestinationState) {
            ClickDestinationWhitelistSelectedEvent::class.java
        } else {
            ClickOriginWhitelistSelectedEvent::class.java
        }
        manualSelectionView.removeAllViews()
        manualSelectionView.addView(Button(context).apply {
            setText(R.string.cancel)
            setOnClickListener {
                dismiss()
                close?.let { machine.dispatch(it) }
            }
        })
        (machine.state.payload as? IdleStatePayload)?.whitelistResponse?.locations?.forEach { location ->
            manualSelectionView.addView(TextView(context).apply {
                text = location.label
                setOnClickListener {
                    dismiss()
                    machine.dispatch(Event.Builder(selected).setPayload(location))
                }
            })
        }
    }

    /** Leaves the current flow and goes back to the collapsed pickup and drop-off panel. */
    fun dismiss() {
        showViewType(ViewType.PICKUP_DROPOFF)
    }

    /**
     * The collapsed height of the sheet, or -1 when the sheet does not show the pickup and drop-off
     * panel.
     */
    fun getPeekHeight(): Int =
        if (visibility == View.VISIBLE && pickupDropoffView.visibility == View.VISIBLE) {
            pickupDropoffView.getBottomSheetPeekHeight()
        } else {
            -1
        }

    fun setCurrentLocationVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setBottomSheetState(state: Int) {
        if (bottomSheetState == state) return
        bottomSheetState = state
        pickupDropoffView.setAddressViewsState(state)
        pickupDropoffView.onStateChanged(this, state)
        addressesViewModel?.value?.onBottomSheetStateChanged(state)
    }
}
