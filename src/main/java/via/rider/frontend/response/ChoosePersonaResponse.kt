package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to switching the rider's profile (persona); the app reads only that it succeeded.
 */
class ChoosePersonaResponse : BaseResponse()
