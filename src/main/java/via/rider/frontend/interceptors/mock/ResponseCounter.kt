package via.rider.frontend.interceptors.mock

import java.util.HashMap

/**
 * Helper to return the right response
 * It keeps track of how many times a request was done to a specific endpoint.
 * It points on the right response as a modulo.
 */
class ResponseCounter {

    /**
     * Keyed by the full URL string, so the same path with a different query string is counted
     * separately.
     */
    private val callsPerApi = HashMap<String, Int>()

    /**
     * @return the amount of times this request was done thus far
     */
    private fun getCount(url: String) : Int {
        // A URL never seen before counts as zero calls.
        return callsPerApi.getOrDefault(url, 0)
    }

    /**
     * updates the amount of times this request was done thus far.
     */
    private fun onCall(url: String) {
        val count = callsPerApi.getOrDefault(url, 0)
        callsPerApi[url] = count + 1
    }

    /**
     * @return the right response out of the possible ones.
     * @param possibleResponses potential responses for this url.
     */
    @Synchronized
    internal fun getResponseForCount(url: String, possibleResponses: List<String?>) : String? {
        // The count is read before it is bumped, so the first call picks index 0. With 2
        // responses, calls 1, 2, 3 pick indexes 0, 1, 0. An empty list throws ArithmeticException
        // on the modulo.
        val count = getCount(url)
        onCall(url)
        return possibleResponses.get(count % possibleResponses.size)
    }
}
