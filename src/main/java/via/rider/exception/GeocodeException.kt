/*
 * Exception subclass that forwards its message and nullable cause to Exception.
 */
package via.rider.exception

class GeocodeException(message: String, cause: Throwable?) : Exception(message, cause)
