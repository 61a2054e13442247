package via.rider.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import retrofit2.HttpException
import via.rider.AppContainer
import via.rider.frontend.error.FrontendErrors
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.repository.entities.AddressEntity

/**
 * Runs the server calls of a repository on the main thread and hands each result to the request's
 * listeners; a failure reaches the error listener as an [APIError], typed by the server's error name.
 */
class ApiRequests {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun <T> send(listener: ResponseListener<T>?, errorListener: ErrorListener?, call: suspend () -> T): Job =
        scope.launch {
            val response = try {
                call()
            } catch (e: APIError) {
                errorListener?.onErrorResponse(e)
                return@launch
            } catch (e: HttpException) {
                // The server's error body names the error, as the app's typed errors expect.
                errorListener?.onErrorResponse(
                    FrontendErrors.fromHttpError(e.code(), e.response()?.errorBody()?.string(), AppContainer.getInstance().objectMapper)
                )
                return@launch
            } catch (e: Exception) {
                errorListener?.onErrorResponse(APIError(e.message))
                return@launch
            }
            listener?.onResponse(response)
        }

    companion object {
        /**
         * A point of the ride as the booking requests send it.
         */
        fun location(latLng: ViaLatLng?, address: AddressEntity?): Map<String, Any?> = mapOf(
            "lat" to latLng?.lat,
            "lng" to latLng?.lng,
            "address" to address?.proposalAddress,
        )
    }
}
