package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to an app event such as accepting terms; the app reads only that it succeeded.
 */
class SendAppEventResponse : BaseResponse()
