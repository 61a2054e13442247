package via.rider.frontend.interceptors.mock

/**
 * Responses of the app's mock mode that are not kept in assets.
 */
object MockResponses {
    const val configurationsResponseString = """{"configuration":{}}"""
    const val sSOLoginUrlResponseString = """{"sso_login_url":"http://localhost/sso"}"""
    const val availableMethodsResponseString = """{"available_methods":[]}"""
    const val accountResponseString = """{"account":{}}"""
    const val createSessionResponseString = """{"session_id":"mock-session"}"""
    const val featureToggleResponseString = """{"feature_toggles":{}}"""
    const val timeSlotMethodsResponseString = """{"methods":[]}"""
    const val bookRecurringPrescheduledRideResponseString = """{"booked":false}"""
}
