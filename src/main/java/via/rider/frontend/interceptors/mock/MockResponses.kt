/*
 * Canned JSON bodies kept as Kotlin const raw strings, which Java also sees as static fields.
 * Their keys follow the snake_case JsonProperty names the entities use. For example, rider_profile
 * and account_balance match RiderAccount, RiderProfile and AccountBalance, so a renamed property
 * must be renamed here as well for mock mode to parse.
 */
package via.rider.frontend.interceptors.mock

/**
 * Responses of the app's mock mode that are not kept in assets.
 */
object MockResponses {
    // Reached by the URLs containing "configuration" that no branch above takes: /ops/rider/share_configurations/get.
    const val configurationsResponseString =
        """{"promo_code":"RIDEMOCK","share_content":{"share_message":"Ride with me: use code RIDEMOCK for a free ride.","email_subject":"A free ride","email_body":"Sign up with code RIDEMOCK and your first ride is on me."}}"""
    const val sSOLoginUrlResponseString = """{"sso_login_url":"https://sso.example.com/login"}"""
    const val availableMethodsResponseString =
        """{"available_methods":[{"payment_method_type":"CREDIT_CARD","max_allowed":3},{"payment_method_type":"PAYPAL","max_allowed":1}]}"""
    /**
     * Keep the ids in step: active_persona_id 421 equals the persona's persona_id, and "card-42"
     * is both its default and the listed method's id. "$0.00" stays literal because a digit
     * follows the $ sign.
     */
    const val accountResponseString =
        """{"rider_account":{"rider_profile":{"name":{"first_name":"Mock","last_name":"Rider"},"contact":{"email":"mock.rider@example.com","phone":"+13145550100"},"payment_method":"CREDIT_CARD","is_wav_required":false},"account_balance":{"balance_ride_credit":0.0,"balance_as_string":"$0.00"},"is_auto_renew_subscription":false,"email_verification_state":{"state":"VERIFIED"}},"personas":[{"persona_id":421,"persona_type":"PERSONAL","default_payment_method_id":"card-42"}],"active_persona_id":421,"payment_methods":[{"payment_method_id":"card-42","payment_method_type":"CREDIT_CARD"}]}"""
    const val createSessionResponseString = """{"session_id":"mock-session"}"""
    /**
     * Every toggle listed here is set to true.
     */
    const val featureToggleResponseString =
        """{"feature_toggles":{"allow_prescheduling_rides":true,"prescheduling_v3":true,"plus_one_types":true,"passenger_count_change":true,"show_poi_overlay":true,"show_driver_info_in_wait_for_ride":true}}"""
    const val timeSlotMethodsResponseString = """{"methods":["pickup","dropoff"]}"""
    /**
     * The pickup window is 1765895400 − 1765894500 = 900 seconds, so 15 minutes.
     */
    const val bookRecurringPrescheduledRideResponseString =
        """{"confirmation_type":"RESERVED","is_pending_for_assignment":true,"pickup_start_timestamp":1765894500,"pickup_end_timestamp":1765895400,"title":"Ride booked","message":"We will assign a driver before your pickup window.","proposal_options_id":"via"}"""
}
