/*
 * Declares two suspending Retrofit POST calls for the flexity reader settings: the advanced one
 * sends the rider's identity in a JSON body, while the basic one posts an empty JSON object with a
 * JSON content type.
 */
package via.rider.features.flexity_reader.networking

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

import via.rider.features.flexity_reader.FlexityReaderConfigAuthenticatedResponse
import via.rider.features.flexity_reader.FlexityReaderConfigUnauthenticatedResponse

interface FlexityReaderApi {
    @POST("/flexity-reader/v1/rider/settings/advanced")
    suspend fun getFlexityReaderConfigAuthenticated(
        @Body request: FlexityReaderConfigAuthenticatedReq
    ): FlexityReaderConfigAuthenticatedResponse

    @POST("/flexity-reader/v1/rider/settings/basic")
    suspend fun getFlexityReaderConfigUnauthenticated(
        @Header("Content-Type") contentType: String = "application/json",
        @Body body: String = "{}"
    ): FlexityReaderConfigUnauthenticatedResponse
}
