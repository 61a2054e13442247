package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to a ride rating; the app reads only that it succeeded.
 */
class AddRideFeedbackResponse : BaseResponse()
