package via.rider.repository

import via.rider.frontend.response.GetLineInfoResponse

/**
 * The public-transport line whose details are shown.
 */
class GetLineInfoResponseRepository {
    var getLineInfoResponse: GetLineInfoResponse? = null
        private set

    fun save(response: GetLineInfoResponse?) {
        getLineInfoResponse = response
    }
}
