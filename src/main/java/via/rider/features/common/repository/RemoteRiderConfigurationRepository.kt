/*
 * Sends rider configuration requests to the backend and also starts a background refresh of the
 * flexity reader configuration with each one. Both public request methods delegate to
 * sendGetConfigurationRequest, which supplies the stored credentials, the client details and, by
 * default, the current city id. Results reach callers only through the listeners they pass, never
 * through a return value.
 */
package via.rider.features.common.repository

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import via.rider.features.city.CityManager
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.frontend.request.GetRiderConfigurationRequest
import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

public class RemoteRiderConfigurationRepository(
    private val credentialsRepository: CredentialsRepository,
    private val cityRepository: CityManager,
    private val clientUtil: ClientUtil,
    private val flexityReaderConfigRepository: FlexityReaderConfigRepository

) {
    /**
     * The city id comes from cityRepository.currentCityId, read at call time.
     */
    public fun requestConfiguration(
        listener: ResponseListener<GetRiderConfigurationResponse?>?,
        errorListener: ErrorListener?,
        useRetryPolicy: Boolean
    ) {
        sendGetConfigurationRequest(listener, errorListener, useRetryPolicy)
    }

    /**
     * Works like requestConfiguration but targets the given cityId instead of the current city.
     */
    public fun requestConfigurationForCity(
        listener: ResponseListener<GetRiderConfigurationResponse?>?,
        errorListener: ErrorListener?,
        useRetryPolicy: Boolean,
        cityId: Long
    ) {
        sendGetConfigurationRequest(listener, errorListener, useRetryPolicy, cityId)
    }

    /**
     * Sends a [GetRiderConfigurationRequest] to the backend.
     *
     * @param responseListener the listener to be notified upon response
     * @param errorListener   the listener to be notified upon error response
     * @param cityId          the current city id
     */
    public fun sendGetConfigurationRequest(
        responseListener: ResponseListener<GetRiderConfigurationResponse?>? = null,
        errorListener: ErrorListener? = null,
        useRetryPolicy: Boolean,
        cityId: Long = cityRepository.currentCityId,
        subServiceForConfiguration: List<String?>? = null
    ) {


        // If the credentials repository returns an empty Optional, the request is built with null
        // credentials.
        GetRiderConfigurationRequest(
            credentialsRepository.getCredentials().orElse(null),
            cityId,
            clientUtil.getClientDetails(),
            subServiceForConfiguration,
            responseListener,
            errorListener,
            useRetryPolicy

        ).send()

        // Runs on GlobalScope, so the refresh is not tied to any caller's lifecycle and is not
        // cancelled with it. It is started right after send() without waiting for a reply, so it
        // runs whether or not the configuration request succeeds.
        GlobalScope.launch {
            flexityReaderConfigRepository.refreshAndGetConfig()
        }

        //adding call to refresh flexity reader config
    }
}
