package via.rider.infra.frontend.response

/**
 * Common type of the server's responses.
 */
abstract class BaseResponse
