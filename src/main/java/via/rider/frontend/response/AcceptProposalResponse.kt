package via.rider.frontend.response

import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to booking a proposal; the app reads only that it succeeded.
 */
class AcceptProposalResponse : BaseResponse()
