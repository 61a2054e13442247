package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * What the server tells the app after a ride, before the rating dialog opens.
 */
class PostRideDataResponse : BaseResponse()
