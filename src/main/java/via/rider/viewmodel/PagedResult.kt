package via.rider.viewmodel

import via.rider.frontend.entity.location.ViaLatLng

/**
 * One page of a paged search: its items, the page number (from 0), the number of pages and the
 * position the search was made around.
 */
data class PagedResult<T>(
    val items: T,
    val pageNum: Int,
    val pageTotal: Int,
    val userLocation: ViaLatLng?,
)
