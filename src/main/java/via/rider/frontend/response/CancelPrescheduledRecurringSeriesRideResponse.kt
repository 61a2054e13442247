package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to cancelling a booked ride; the app reads only that it succeeded.
 */
class CancelPrescheduledRecurringSeriesRideResponse : BaseResponse()
