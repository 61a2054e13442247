package via.rider.components.components

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import via.rider.viewmodel.AddressesViewModel

/**
 * Asks for the next page of points of interest once the suggestions list is scrolled down to its
 * last row.
 */
class PaginationScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val addressesViewModel: AddressesViewModel,
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0 && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
            addressesViewModel.loadNextPoiPage()
        }
    }
}
