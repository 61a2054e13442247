package via.rider.components.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomsheet.BottomSheetBehavior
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

    /** Null until a view type is shown. */
    var currentViewType: ViewType? = null
        private set

    /** One of BottomSheetBehavior's STATE_COLLAPSED, STATE_EXPANDED and STATE_HIDDEN. */
    var bottomSheetState: Int = BottomSheetBehavior.STATE_COLLAPSED
        private set

    init {
        addView(pickupDropoffView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Binds the pickup and drop-off panel to the addresses view model. */
    fun setAddressesViewModel(addressesViewModel: MutableLiveData<AddressesViewModel>) {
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
