/*
 * Short-circuits OkHttp calls with fixed 200 JSON responses for chosen endpoints. intercept checks
 * the full URL against pathsToMock; on a substring match it hands the chain to getMockedResponse,
 * and every other request goes to the network unchanged. getMockedResponse picks a body by the
 * first URL substring that matches, loads it from the app's assets under mocks/ or from
 * MockResponses, and wraps it with getResponse. Repeated legs_details calls rotate through a list
 * of bodies via a ResponseCounter held by this interceptor.
 */
package via.rider.frontend.interceptors.mock

import android.content.Context

import java.io.IOException
import java.nio.charset.StandardCharsets

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import via.rider.frontend.reblaze.RbzIdGenerator
import via.rider.infra.utils.LocaleUtils

// Serves canned JSON responses (mostly from assets) for the requests whose paths are listed in pathsToMock.
class MockInterceptor constructor(private val context: Context) : Interceptor {
    /**
     * Entries are matched as substrings anywhere in the full URL, query string included, so a
     * shorter entry would catch more endpoints.
     */
    private val pathsToMock = arrayListOf(
        "/ops/rider/proposal/prescheduled/recurring/book",
        "/trip/legs_details"
    )
    /**
     * Lives as long as this interceptor, so call counts persist across requests and are kept per
     * exact URL string.
     */
    private val responseCounter = ResponseCounter()

    /**
     * Returns true at the first entry found in the URL; an empty list yields false.
     */
    private fun canMockResponse(url: String, pathsToMock: List<String>): Boolean  {
        pathsToMock.forEach {
            if (url.contains(it)){
                return true
            }
        }
        return false
    }

    /**
     * Loads one asset per step, replacing "{index}" with index + startIndex; for example,
     * sequences 3 with startIndex 1 and "mocks/x_{index}.json" loads x_1, x_2 and x_3, and any
     * missing file becomes a null entry.
     */
    private fun createResponses(sequences :Int, fileNameTemplate: String,startIndex: Int = 1) : List<String?> {
        return Array<Unit>(sequences){}.mapIndexed { index, _ ->
            loadJsonFromAssets(fileNameTemplate.replace("{index}","${index + startIndex}"))
        }
    }

    /**
     * Builds a copy of the request without the "timeout" header, adds the locale as
     * Accept-Language, and adds rbzid unless the host contains "httpstat" or "googleapis".
     */
    private fun getChainWithHeaders(chain: Interceptor.Chain): Request {
        var host = chain.request().url.host
        var request = chain.request().newBuilder().removeHeader("timeout")

        request = request.addHeader("Accept-Language", LocaleUtils.getLocale(context))
        if (!host.contains("httpstat") && !host.contains("googleapis")) {
            request.addHeader("rbzid", RbzIdGenerator.generate(context, chain))
        }
        return request.build()
    }

    /**
     * Always reports 200 OK over HTTP/2 with a JSON content type; a null string, such as from a
     * missing asset, leaves the response without a body.
     */
    private fun getResponse(request: Request, responseString: String?) =
        Response.Builder()
            .request(request)
            .code(200)
            .message("OK")
            .protocol(Protocol.HTTP_2)
            .body(responseString?.toByteArray()?.let {
                it.toResponseBody("application/json".toMediaTypeOrNull())
            })
            .addHeader("content-type", "application/json")
            .build()


    /**
     * Sizes the buffer from available() and decodes it as UTF-8; any IOException, including a
     * missing asset, returns null.
     */
    private fun loadJsonFromAssets(fileName: String): String? {
        return try {
            context.assets.open(fileName).use { stream ->
                val size = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()
                String(buffer, StandardCharsets.UTF_8)
            }
        } catch (ex: IOException) {
            null
        }
    }

    /**
     * Only URLs matching pathsToMock reach this from intercept; the remaining branches serve
     * callers that invoke this public method themselves.
     */
    fun getMockedResponse(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val url = request.url.toUrl().toString()
        // The first matching branch wins, so more specific paths must stay above broader
        // substrings such as "configuration".
        return when {
             url.contains("/rider/trip/plusonetypes/get") -> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_plus_one_types_get.json"))
             }
            url.contains("/ops/rider/payment/history")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_history_request.json"))
             }
            url.contains("/ops/rider/ride/post_ride_data/get")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_post_ride_data.json"))
             }
            url.contains("/trip/legs_details")-> {
              // The counter picks entry count % size for this exact URL; with one entry every call
              // gets it, and with two the calls go first, second, first.
              val specificResponse = responseCounter.getResponseForCount(url, listOf(
                    // add your new responses here, according to the api definition. 
                    loadJsonFromAssets("mocks/http_mock_leg_details_utah_intermodal_proposal.json"),
                ))
                getResponse(request, specificResponse)
             }
            url.contains("/ops/rider/heartbeat")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_heartbeat_intermodal_inride.json"))
             }
            url.contains("/ops/rider/city/polygon/get")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_vir_polygon_get_overlay_style.json"))
             }
            url.contains("/ops/rider/ride/prescheduled/recurring/get")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_prescheduled_recurring_get_intermodal_2nd_leg.json"))
             }
            url.contains("/account/rider/configuration")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_app_config.json"))
             }
            url.contains("/ops/rider/ride/cancel/fee")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_cancel_fee.json"))
             }
            url.contains("/ops/rider/proposal/get")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_proposal_get_multi_modal_bvg.json"))
             }
            url.contains("/ops/rider/proposal/prescheduled/recurring/validate")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_validate_prebooking_multiple_proposals_bookable_intermodal.json"))
             }
            url.contains("/ops/rider/proposal/prescheduled/recurring/book")-> {
                 getResponse(request, loadJsonFromAssets("mocks/http_mock_book_failure.json"))
             }
            // Any URL containing "configuration" that was not caught by
            // "/account/rider/configuration" above ends here.
            url.contains("configuration")-> {
                getResponse(request, MockResponses.configurationsResponseString)
            }
            url.contains("sso_login")-> {
                getResponse(request, MockResponses.sSOLoginUrlResponseString)
            }
            url.contains("available_methods")-> {
                getResponse(request, MockResponses.availableMethodsResponseString)
            }
            url.contains("account/rider/get")-> {
                getResponse(request, MockResponses.accountResponseString)
            }
            url.contains("create_session")-> {
                getResponse(request, MockResponses.createSessionResponseString)
            }
            url.contains("/ops/rider/feature_toggles/get")-> {
                getResponse(request, MockResponses.featureToggleResponseString)
            }
            url.contains("/rider/trip/timeslots_methods")-> {
                getResponse(request, MockResponses.timeSlotMethodsResponseString)
            }
            url.contains("/ops/rider/proposal/prescheduled/recurring/book")-> {
                getResponse(request, MockResponses.bookRecurringPrescheduledRideResponseString)
            }
            url.contains("/ops/rider/proposal/prescheduled/timeslots")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_timeslots_response.json"))
            }
            url.contains("/public_transit/timetable/get")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_public_transport_timetable_response.json"))
            }
            url.contains("/trip/line/get")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_get_line_info_response_mobistan_nancy.json"))
            }
            url.contains("/ops/rider/route/get")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_get_route_response_tlv.json"))
            }
            url.contains("/rider/trip/poi/get")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_get_poi_response.json"))
            }
            url.contains("/layers/non-snappable-geo-objects/by-uuids")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_get_poi_details_response.json"))
            }
            url.contains("/layers/geo-object-types/by-customer")-> {
                getResponse(request, loadJsonFromAssets("mocks/http_mock_get_poi_types_response.json"))
            }
            else -> {
                // Unmatched URLs are sent on to the real server with the original request.
                chain.proceed(request)
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var url = request.url.toUrl().toString()

        // With the current list, only book and legs_details URLs are mocked.
        return if (canMockResponse(url, pathsToMock)) {
            getMockedResponse(chain)
        } else {
            chain.proceed(request)
        }
    }

}
