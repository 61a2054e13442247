/*
 * Sends the rider's persona change to the server as one POST whose JSON body is a map with
 * snake_case keys. changePersona builds that map from its arguments and hands the suspend Retrofit
 * call, with both listeners, to ApiRequests.send. By default the API comes from the shared
 * Retrofit instance in AppContainer, and another ProfilesApi can be passed in.
 */
package via.rider.repository

import via.rider.AppContainer
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.ChoosePersonaResponse
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Switches the rider between profiles (personas), e.g. personal and business riding.
 */
class ProfilesRepository(
    private val profilesApi: ProfilesApi = AppContainer.getInstance().retrofit.create(ProfilesApi::class.java),
) {
    private val requests = ApiRequests()

    /**
     * [accessFrom] tells the server which screen the switch was made on.
     */
    fun changePersona(
        whoAmI: WhoAmI?,
        cityId: Long?,
        clientDetails: ClientInfo?,
        currentPersona: Any?,
        chosenPersona: Any?,
        accessFrom: AccessFromScreenEnum,
        listener: ResponseListener<ChoosePersonaResponse>,
        errorListener: ErrorListener,
    ) {
        // Null arguments stay in the map as null values. The screen enum goes by its constant name
        // in lower case, so a constant named HOME would be sent as "home".
        val body = mapOf(
            "whos_asking" to whoAmI,
            "city_id" to cityId,
            "client_details" to clientDetails,
            "current_persona" to currentPersona,
            "chosen_persona" to chosenPersona,
            "access_from" to accessFrom.name.lowercase(),
        )
        requests.send(listener, errorListener) { profilesApi.choosePersona(body) }
    }

    interface ProfilesApi {
        /**
         * The leading slash makes the path absolute, so Retrofit resolves it against the base
         * URL's host and drops any path the base URL has.
         */
        @POST("/ops/rider/persona/choose")
        suspend fun choosePersona(@Body body: Map<String, @JvmSuppressWildcards Any?>): ChoosePersonaResponse
    }
}
