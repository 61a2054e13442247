package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to a tip; the app reads only that it succeeded.
 */
class TippingResponse : BaseResponse()
