package via.rider.components.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ridewithvia.lou.saintlouis.R
import via.rider.viewmodel.AddressesViewModel

/**
 * The home screen's address sheet. It shows the pickup and drop-off panel, collapsed or expanded,
 * and remembers which of the idle flows (pickup/drop-off, POI, manual selection, passengers) the
 * sheet belongs to.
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
        pickupDropoffView.visibility =
            if (viewType == ViewType.PICKUP_DROPOFF || viewType == ViewType.MANUAL_SELECTION) View.VISIBLE else View.GONE
        poiSelectionView.visibility = if (viewType == ViewType.POI_SELECTION) View.VISIBLE else View.GONE
        poiSelectionView.findViewById<TextView>(R.id.tvPoiName).text = addressesViewModel?.value?.getSelectedPoiTitle()
        setBottomSheetState(state)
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
    }
}
