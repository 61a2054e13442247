/*
 * Declares the Retrofit endpoints for getting and accepting ride proposals, sending an app event,
 * validating and booking pre-scheduled recurring rides, and reading timeslots, timeslot methods
 * and pre-scheduled rides. Each one is a suspend POST. Its body is a loose map of field names to
 * values that the converter turns into JSON, and the reply is parsed into the named response type.
 */
package via.rider.repository

import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.response.AcceptProposalResponse
import via.rider.frontend.response.GetPrescheduledRidesResponse
import via.rider.frontend.response.PrescheduledRecurringRideResponse
import via.rider.frontend.response.PrescheduledTimeslotsResponse
import via.rider.frontend.response.ProposalResponse
import via.rider.frontend.response.SendAppEventResponse
import via.rider.frontend.response.TimeslotsMethodsResponse
import via.rider.frontend.response.ValidatePrescheduledRideResponse

/**
 * The booking requests; each body is a JSON object built by the repository sending it.
 */
interface ProposalsApi {
    @POST("/ops/rider/proposal/get")
    suspend fun getProposals(@Body body: Map<String, @JvmSuppressWildcards Any?>): ProposalResponse

    @POST("/ops/rider/proposal/accept")
    suspend fun acceptProposal(@Body body: Map<String, @JvmSuppressWildcards Any?>): AcceptProposalResponse

    @POST("/ops/rider/app_event/send")
    suspend fun sendAppEvent(@Body body: Map<String, @JvmSuppressWildcards Any?>): SendAppEventResponse

    @POST("/ops/rider/proposal/prescheduled/recurring/validate")
    suspend fun validatePrescheduledRide(@Body body: Map<String, @JvmSuppressWildcards Any?>): ValidatePrescheduledRideResponse

    @POST("/ops/rider/proposal/prescheduled/recurring/book")
    suspend fun bookPrescheduledRecurringRide(@Body body: Map<String, @JvmSuppressWildcards Any?>): PrescheduledRecurringRideResponse

    @POST("/ops/rider/proposal/prescheduled/timeslots")
    suspend fun getTimeslots(@Body body: Map<String, @JvmSuppressWildcards Any?>): PrescheduledTimeslotsResponse

    @POST("/ops/rider/ride/prescheduled/recurring/get")
    suspend fun getPrescheduledRides(@Body body: Map<String, @JvmSuppressWildcards Any?>): GetPrescheduledRidesResponse

    /**
     * Unlike the other paths this one has no /ops prefix. The leading slash still makes it resolve
     * against the base URL's host.
     */
    @POST("/rider/trip/timeslots_methods")
    suspend fun getTimeslotsMethods(@Body body: Map<String, @JvmSuppressWildcards Any?>): TimeslotsMethodsResponse
}
