/*
 * A server error body is parsed into a Jackson tree, and its code, message, frontend_error and
 * announcement are read out. create then looks the code up in a table of constructor references. A
 * code with no entry falls back to a plain APIError that keeps all four values, so an unknown
 * error still reaches the caller.
 */
package via.rider.frontend.error

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.frontend.error.APIError

/**
 * Maps the server's error bodies, {"error": {"code": ..., "message": ..., "frontend_error": ...,
 * "announcement": {...}}}, to the error classes; the code is the class's simple name, e.g.
 * "AuthError". Unknown codes give a plain APIError.
 */
object FrontendErrors {
    /**
     * Each Java constructor matches this function type, so a reference can stand in for it. A
     * server code with no entry here only ever yields a plain APIError.
     */
    private val constructors: Map<String, (String, String?, String?, Announcement?) -> APIError> = mapOf(
        "AccountInactiveError" to ::AccountInactiveError,
        "AuthError" to ::AuthError,
        "CantProposalSmallVanWithCommuterBenefitsError" to ::CantProposalSmallVanWithCommuterBenefitsError,
        "CouldNotGetRiderCurrentRideRouteError" to ::CouldNotGetRiderCurrentRideRouteError,
        "CreditCardInvalid" to ::CreditCardInvalid,
        "DoubleBookingError" to ::DoubleBookingError,
        "EmailVerificationError" to ::EmailVerificationError,
        "InvalidTimeError" to ::InvalidTimeError,
        "NoAlternativeCreditCardError" to ::NoAlternativeCreditCardError,
        "PaymentError" to ::PaymentError,
        "PaymentMethodNotSupported" to ::PaymentMethodNotSupported,
        "PrescheduledRideStatusError" to ::PrescheduledRideStatusError,
        "ProposalAcceptanceRefused" to ::ProposalAcceptanceRefused,
        "RideRequestRefused" to ::RideRequestRefused,
        "RiderMissingCPFError" to ::RiderMissingCPFError,
        "SubscriptionRequiredError" to ::SubscriptionRequiredError,
        "TException" to ::TException,
        "UnsupportedAppVersion" to ::UnsupportedAppVersion,
        "VoucherCodeError" to ::VoucherCodeError,
    )

    /**
     * For example, "AuthError" yields an AuthError, while "Foo" yields APIError("Foo", message,
     * frontendError, announcement).
     */
    @JvmStatic
    fun create(code: String, message: String?, frontendError: String?, announcement: Announcement?): APIError =
        constructors[code]?.invoke(code, message, frontendError, announcement)
            ?: APIError(code, message, frontendError, announcement)

    /**
     * The error of a non-2xx answer. Without a code in the body, a 401 is an AuthError and any other
     * status a plain APIError named after it.
     */
    @JvmStatic
    fun fromHttpError(httpCode: Int, body: String?, objectMapper: ObjectMapper): APIError {
        // A null body, or one Jackson cannot parse (its parse exceptions extend IOException),
        // gives a null error. A root that lacks an "error" field gives null as well.
        val error = try {
            body?.let { objectMapper.readTree(it) }?.get("error")
        } catch (e: IOException) {
            null
        }
        // A JSON null counts as missing. asText turns a numeric code such as 42 into "42", which
        // matches no entry in the table.
        val code = error?.get("code")?.takeUnless { it.isNull }?.asText()
        if (error == null || code == null) {
            val message = "HTTP $httpCode"
            // For example, a 500 with no code gives APIError("HTTP 500"), and a 401 gives an
            // AuthError with the code "AuthError" and the message "HTTP 401".
            return if (httpCode == 401) AuthError("AuthError", message, null, null) else APIError(message)
        }
        // This call sits outside the try, so any exception from treeToValue leaves this method
        // instead of falling back.
        val announcement = error.get("announcement")?.takeUnless { it.isNull }
            ?.let { objectMapper.treeToValue(it, Announcement::class.java) }
        return create(
            code,
            error.get("message")?.takeUnless { it.isNull }?.asText(),
            error.get("frontend_error")?.takeUnless { it.isNull }?.asText(),
            announcement,
        )
    }
}
