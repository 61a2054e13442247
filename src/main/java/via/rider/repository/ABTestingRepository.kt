package via.rider.repository

/**
 * The A/B test variants the rider is in, sent with proposal requests.
 */
class ABTestingRepository {
    val abValuesMap: MutableMap<String, String> = HashMap()
}
