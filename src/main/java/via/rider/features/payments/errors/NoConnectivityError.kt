package via.rider.features.payments.errors

/**
 * The payment could not reach the server for lack of a connection.
 */
class NoConnectivityError(message: String? = null) : Exception(message)
