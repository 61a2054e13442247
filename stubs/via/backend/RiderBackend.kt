// Stands in for the rider app's backend (the "ops"/"account" rider API, the flexity-reader settings, POIs, service
// areas, public transport) and for the Google web APIs the app calls (Geocoding, Directions). A local HTTP server
// (OkHttp's mockwebserver) whose answers are computed from each request and the server's own state.
package via.backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The backend stand-in. `RiderBackend.start()` serves on a free local port, returns the base URL and points the
 * app's settings at it (system properties [BASE_URL_PROPERTY] and [GOOGLE_APIS_URL_PROPERTY], read by AppContainer);
 * `RiderBackend.shutdown()` stops it and clears them.
 */
object RiderBackend {
    const val BASE_URL_PROPERTY = "via.rider.base_url"
    const val GOOGLE_APIS_URL_PROPERTY = "via.rider.google_apis_url"

    private var server: MockWebServer? = null
    private var backend: Backend? = null

    /**
     * Starts the server (once: a second call returns the running server's URL) and returns its base URL,
     * e.g. "http://127.0.0.1:41234/".
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return it.url("/").toString() }
        val state = Backend(City.SAINT_LOUIS)
        val mockServer = MockWebServer()
        mockServer.dispatcher = state
        mockServer.start(port)
        server = mockServer
        backend = state
        val baseUrl = mockServer.url("/").toString()
        System.setProperty(BASE_URL_PROPERTY, baseUrl)
        System.setProperty(GOOGLE_APIS_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    @JvmStatic
    @Synchronized
    fun shutdown() {
        server?.shutdown()
        server = null
        backend = null
        System.clearProperty(BASE_URL_PROPERTY)
        System.clearProperty(GOOGLE_APIS_URL_PROPERTY)
    }

    /** How many requests were served so far (for tests). */
    @JvmStatic
    fun requestCount(): Int = server?.requestCount ?: 0

    /** The oldest request not yet taken, or null (for tests). */
    @JvmStatic
    fun takeRequest(): RecordedRequest? = server?.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)

    /** Has the payment provider refuse [riderId]'s default card from now on (for tests). */
    @JvmStatic
    fun refuseDefaultCard(riderId: Long) = backend!!.refuseDefaultCard(riderId)

    /** Holds [riderId]'s email as verified or not, as the server's database would (for tests; the server must run). */
    @JvmStatic
    fun setEmailVerified(riderId: Long, verified: Boolean) = backend!!.setEmailVerified(riderId, verified)

    /**
     * Runs the server in the foreground: `java ... via.backend.RiderBackend [port]`.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        println("Rider backend stand-in serving at $url")
        Thread.currentThread().join()
    }
}

private class ApiException(val status: Int, val code: String?, message: String, val announcement: Any? = null) : Exception(message)

private class Quote(
    val uuid: String,
    val proposalId: Long,
    val riderId: Long,
    val origin: Point,
    val destination: Point,
    val supplier: String,
    val priceCents: Int,
    val pickupEtaSeconds: Long,
    val durationSeconds: Long,
    val pickupStart: Long,
    val passengers: Int,
    val prescheduled: Boolean,
)

private class Ride(val id: Long, val quote: Quote) {
    var heartbeats = 0
    var tipCents = 0
    var rating: Int? = null
    var cancelled: Cancellation? = null
    val feedback = mutableListOf<String>()
}

/** A van ride from the pickup to [boarding], then [line] from there to [alighting] near the drop-off. */
private class TransitTrip(val boarding: Poi, val alighting: Poi, val line: String, val vanMeters: Double, val vanSeconds: Long, val railSeconds: Long)

private class Cancellation(val feeCents: Int, val reason: String?)
private class SavedMethod(val id: String, val type: String, val ccName: String?, val lastFour: String?, val expiry: String?)

private class Account(val riderId: Long) {
    var firstName = "Rider"
    var lastName = "$riderId"
    var email = "rider$riderId@example.com"
    var phone: String? = null
    var balanceCents = 0
    var subscriptionOptionId: Int? = null
    var subscriptionUntil: Long? = null
    var autoRenew = false
    var wavRequired = false
    var activePersonaId = riderId * 10 + 1
    val personaIds = listOf(riderId * 10 + 1, riderId * 10 + 2)
    val paymentMethods = mutableListOf(SavedMethod("card-$riderId", "CREDIT_CARD", "Visa", (riderId % 10_000).toString().padStart(4, '0'), null))
    val defaultMethods = personaIds.associateWith { "card-$riderId" }.toMutableMap()
    var emailVerified = true
    val rides = mutableListOf<Ride>()
    val agreements = mutableSetOf<String>()
}

/** The dispatcher: every path the app calls, answered from the request and the state kept here. */
internal class Backend(private val city: City) : Dispatcher() {
    private val mapper = ObjectMapper()
    /**
     * Accounts, quotes, rides and nonces live only in these maps: they start empty and are lost
     * when the server stops, and rider() makes an account for any new rider id, where the rider
     * backend keeps its accounts in a database.
     */
    private val accounts = ConcurrentHashMap<Long, Account>()
    private val quotes = ConcurrentHashMap<String, Quote>()
    private val currentRides = ConcurrentHashMap<Long, Ride>()
    private val nonces = ConcurrentHashMap<String, Long>()
    private val ids = AtomicLong(1000)
    // the cards the payment provider refuses
    private val refusedCards = mutableSetOf<String>()

    // The payment provider's card key: card fields come encrypted with the public part, which the app gets as
    // the client encryption key in the provider's format "<exponent hex>|<modulus hex>".
    private val cardKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * A new 2048-bit key is made each time a Backend is built, so card fields encrypted before a
     * restart no longer decrypt; the payment provider's client encryption key belongs to the
     * merchant account and stays the same.
     */
    private val clientEncryptionKey = (cardKeys.public as RSAPublicKey).let {
        it.publicExponent.toString(16).uppercase() + "|" + it.modulus.toString(16).uppercase()
    }

    // What the city accepts, with how many of each a rider may hold.
    private val acceptedMethods = mapOf("CREDIT_CARD" to 3, "PAYPAL" to 1, "SEPA" to 1)

    private val purchaseOptions = listOf(
        PurchaseOption(11, "weekly", 7, 2_500),
        PurchaseOption(12, "monthly", 30, 8_900),
    )

    private data class PurchaseOption(val id: Int, val type: String, val termDays: Int, val cents: Int)

    // Where the app reaches this server: the pass terms it links to are served here.
    private lateinit var ownUrl: okhttp3.HttpUrl

    // The partner's logo: a plain square.
    private val partnerLogo by lazy { ByteArrayOutputStream().also { ImageIO.write(BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray() }

    // One request at a time: the state below is plain collections.
    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl ?: throw ApiException(400, null, "No URL")
        // The logo served is a black 48×48 PNG, because a new BufferedImage has every pixel zero,
        // in place of the partner's own image.
        if (url.encodedPath == PARTNER_LOGO_PATH) return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(partnerLogo))
        ownUrl = url
        if (url.encodedPath.startsWith(TERMS_PATH)) return termsPage(url.encodedPath.removePrefix(TERMS_PATH).removePrefix("/"))
        val body = readBody(request)
        val answer = route(url.encodedPath, url, body)
        json(200, answer)
    } catch (e: ApiException) {
        if (e.code == null) {
            MockResponse().setResponseCode(e.status)
        } else {
            json(
                e.status,
                mapOf("error" to mapOf("code" to e.code, "message" to e.message, "frontend_error" to e.message, "announcement" to e.announcement)),
            )
        }
    }

    private fun route(path: String, url: okhttp3.HttpUrl, b: JsonNode): Any = when (path) {
        // Google web APIs
        "/maps/api/geocode/json" -> geocode(url.queryParameter("address"), url.queryParameter("latlng"), url.queryParameter("bounds"))
        "/maps/api/directions/json" -> directions(url.queryParameter("origin"), url.queryParameter("destination"))
        // configuration
        "/account/rider/configuration" -> configuration(b)
        "/ops/rider/feature_toggles/get" -> featureToggles(b)
        "/ops/rider/city/get" -> cityInfo(b)
        "/service_areas/get", "/ops/rider/city/polygon/get" -> serviceAreas(b)
        "/service_areas/manual_selection/whitelists" -> whitelists(b)
        "/ops/rider/share_configurations/get" -> shareConfiguration(b)
        "/rider/trip/plusonetypes/get" -> plusOneTypes(b)
        "/flexity-reader/v1/rider/settings/basic", "/flexity-reader/v1/rider/settings/advanced" -> flexityReader(url, b)
        // account
        "/account/rider/get" -> account(rider(b))
        "/ops/rider/profile/update" -> updateProfile(b)
        "/ops/rider/persona/choose" -> choosePersona(b)
        "/account/rider/email_verification/resend" -> resendEmailVerification(b)
        "/account/rider/web_verification/get" -> webVerification(b)
        // booking
        "/ops/rider/proposal/get" -> proposals(b, prescheduled = false)
        "/ops/rider/proposal/prescheduled/recurring/validate" -> proposals(b, prescheduled = true)
        "/ops/rider/proposal/accept" -> accept(b)
        "/ops/rider/proposal/prescheduled/recurring/book" -> bookPrescheduled(b)
        "/ops/rider/proposal/prescheduled/timeslots" -> timeslots(b)
        "/ops/rider/ride/prescheduled/recurring/get" -> prescheduledRides(b)
        "/rider/trip/timeslots_methods" -> timeslotMethods(b)
        "/ops/rider/agreements/accept" -> acceptAgreement(b)
        "/ops/rider/app_event/send" -> { rider(b); emptyMap<String, Any>() }
        "/ops/rider/heartbeat" -> heartbeat(b)
        "/ops/rider/ride/cancel/fee" -> cancellationFee(b)
        "/ops/rider/ride/cancellation_reasons" -> cancellationReasons(b)
        "/ops/rider/ride/cancel" -> cancel(b)
        "/trip/legs_details" -> legsDetails(b)
        // after the ride
        "/ops/rider/ride/post_ride_data/get" -> postRideData(b)
        "/ops/rider/ride/feedback/add" -> feedback(b)
        "/ops/rider/ride/feedback/details/add" -> feedbackDetails(b)
        "/ops/rider/ride/tip/add" -> tip(b)
        // places and transit
        "/pois/types" -> poiTypes()
        "/pois/get", "/rider/trip/poi/get" -> pois(b)
        "/ops/rider/route/get" -> vanRoute(b) ?: line(path, b)
        "/trip/line/get" -> line(path, b)
        "/public_transit/timetable/get" -> timetable(b)
        // payments and passes
        "/ops/rider/payment/client_data/get" -> paymentClientData(b)
        "/ops/rider/payment/nonce/create" -> createNonce(b)
        "/ops/rider/payment/history" -> paymentHistory(b)
        "/ops/rider/payment_methods/get" -> availablePaymentMethods(b)
        "/ops/rider/payment_method/add" -> addPaymentMethod(b)
        "/ops/rider/payment_method/default/set" -> setDefaultPaymentMethod(b)
        "/ops/rider/subscription/purchase" -> purchase(b)
        "/ops/rider/subscription/auto_renew/set" -> autoRenew(b)
        "/ops/rider/subscription/details/get" -> subscriptionDetails(b)
        else -> throw ApiException(404, null, "No such path $path")
    }

    // ---- request reading ----

    private fun readBody(request: RecordedRequest): JsonNode {
        val text = request.body.clone().readUtf8()
        if (text.isBlank()) return mapper.createObjectNode()
        return try {
            mapper.readTree(text)
        } catch (e: Exception) {
            throw ApiException(400, "TException", "The request body is not JSON")
        }
    }

    /** The signed-in rider: `whos_asking` with an id and an auth token. */
    private fun rider(b: JsonNode): Account {
        val who = b.path("whos_asking")
        val id = who.path("id")
        // Here any non-empty auth_token passes with any numeric id, whereas the rider backend
        // accepts only a token it issued to that rider.
        if (!id.canConvertToLong() || who.path("auth_token").asText("").isEmpty()) {
            throw ApiException(401, "AuthError", "Please sign in again")
        }
        return accounts.computeIfAbsent(id.asLong()) { Account(it) }
    }

    private fun riderOrNull(b: JsonNode): Account? =
        if (b.path("whos_asking").isObject) rider(b) else null

    private fun cityId(b: JsonNode): Long {
        val node = b.path("city_id").takeUnless { it.isMissingNode || it.isNull } ?: b.path("current_city_id")
        val id = if (node.canConvertToLong()) node.asLong() else -1L
        if (id != -1L && id != city.id) throw ApiException(400, "TException", "Unknown city $id")
        return city.id
    }

    private fun point(node: JsonNode, name: String): Point {
        val n = node.path("latlng").takeIf { it.isObject } ?: node.path("lat_lng").takeIf { it.isObject } ?: node
        val lat = n.path("lat")
        val lng = n.path("lng")
        if (!lat.isNumber || !lng.isNumber || abs(lat.asDouble()) > 90 || abs(lng.asDouble()) > 180) {
            throw ApiException(400, "TException", "The $name is missing or not a valid position")
        }
        return Point(lat.asDouble(), lng.asDouble())
    }

    private fun inArea(p: Point, what: String): Polygon =
        city.polygonAt(p) ?: throw ApiException(400, "RideRequestRefused", "The $what is outside the service area")

    private fun now() = Instant.now().epochSecond

    // ---- Google ----

    /**
     * Reverse: "<number> <street>, St. Louis" from the offset to the centre. Forward: "lat,lng", else every place
     * and street whose name holds the text (a leading house number places it on the street), nearest the centre
     * of `bounds` first.
     */
    private fun geocode(address: String?, latlng: String?, bounds: String?): Any {
        // Unlike the Geocoding API, no API key is read and nothing outside this one city is known.
        // Each result has only formatted_address and a geometry always typed ROOFTOP, without the
        // address_components, place_id and types the API returns.
        val points: List<Point> = when {
            latlng != null -> listOf(parseLatLng(latlng) ?: throw ApiException(400, null, "Bad latlng"))
            address.isNullOrBlank() -> return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
            else -> parseLatLng(address)?.let(::listOf) ?: search(address, bounds)
        }
        if (points.isEmpty()) return mapOf("results" to emptyList<Any>(), "status" to "ZERO_RESULTS")
        return mapOf(
            "results" to points.map { point ->
                mapOf(
                    "formatted_address" to pointToAddress(point),
                    "geometry" to mapOf("location" to point.json(), "location_type" to "ROOFTOP"),
                )
            },
            "status" to "OK",
        )
    }

    private fun search(address: String, bounds: String?): List<Point> {
        val match = Regex("""^\s*(\d+)?\s*([^,]*)""").find(address)!!
        val number = match.groupValues[1].toLongOrNull()
        val name = match.groupValues[2].trim().lowercase()
        val cityName = address.substringAfter(',', "").trim()
        // A text is found only as a substring of this city's place or street names, and any part
        // after the comma must be the start of the city's name, so another city gives no results;
        // the Geocoding API searches map data worldwide.
        if (name.isEmpty() || cityName.isNotEmpty() && !city.name.lowercase().startsWith(cityName.lowercase())) return emptyList()
        val places = if (number != null) emptyList() else city.pois.filter { it.name.lowercase().contains(name) }.map { it.point }
        // Without a number, a street is named at the centre's longitude.
        val streets = city.streets.filter { it.lowercase().contains(name) }.mapNotNull { addressToPoint("${number ?: 2000} $it") }
        // Here bounds ("lat,lng|lat,lng") only sorts the results by distance from the box's centre
        // and drops none, where the Geocoding API uses the box to prefer results inside it.
        val box = bounds?.split('|')?.mapNotNull(::parseLatLng)?.takeIf { it.size == 2 }
        val centre = box?.let { Point((it[0].lat + it[1].lat) / 2, (it[0].lng + it[1].lng) / 2) }
        val found = places + streets
        return if (centre == null) found else found.sortedBy { it.distanceMeters(centre) }
    }

    private fun parseLatLng(text: String): Point? {
        val parts = text.split(',').map { it.trim().toDoubleOrNull() }
        return if (parts.size == 2 && parts[0] != null && parts[1] != null) Point(parts[0]!!, parts[1]!!) else null
    }

    /** Streets run east-west every [BLOCK_METERS] north of the south edge; house numbers count metres east. */
    private fun pointToAddress(p: Point): String {
        // Addresses come from this grid, not map data. With 19 streets the south edge lies 9
        // blocks, 3,600 m, south of the centre, so the centre itself reads "2000 Natural Bridge
        // Ave". A point 1,200 m north of the edge and 500 m east of the centre gives street index
        // 3 and number (500 + 20000) / 10 = 2050: "2050 Olive St, St. Louis".
        val south = city.centre.offset(city.streets.size / 2 * BLOCK_METERS, 180.0)
        val north = Point(p.lat, south.lng).distanceMeters(south) * if (p.lat >= south.lat) 1 else -1
        val street = city.streets[(north / BLOCK_METERS).roundToInt().coerceIn(0, city.streets.size - 1)]
        val east = Point(south.lat, p.lng).distanceMeters(Point(south.lat, city.centre.lng)) *
            if (p.lng >= city.centre.lng) 1 else -1
        val number = ((east + 20_000) / 10).roundToLong()
        return "$number $street, ${city.name}"
    }

    private fun addressToPoint(address: String): Point? {
        val match = Regex("""^\s*(\d+)\s+([^,]+)""").find(address) ?: return null
        val street = city.streets.indexOfFirst { it.equals(match.groupValues[2].trim(), true) }
        if (street < 0) return null
        val south = city.centre.offset(city.streets.size / 2 * BLOCK_METERS, 180.0)
        val onStreet = south.offset(street * BLOCK_METERS, 0.0)
        val east = match.groupValues[1].toLong() * 10.0 - 20_000
        return Point(onStreet.lat, city.centre.lng).offset(abs(east), if (east >= 0) 90.0 else 270.0)
    }

    /** A walking route: straight steps of at most 200 m at 1.3 m/s. */
    private fun directions(origin: String?, destination: String?): Any {
        // Only "lat,lng" texts are read: an address or place id is refused with a bare 400, and
        // mode, waypoints and key are ignored. The Directions API takes addresses and routes by
        // car by default.
        val from = origin?.let(::parseLatLng) ?: throw ApiException(400, null, "Bad origin")
        val to = destination?.let(::parseLatLng) ?: throw ApiException(400, null, "Bad destination")
        val distance = from.distanceMeters(to)
        // Steps are equal slices of the straight line, not turns along streets. For example, 450 m
        // gives 2 + 1 = 3 steps of 150 m, each 115 s ("2 min") at 1.3 m/s. The Directions API's
        // steps follow the road network.
        val count = maxOf(1, (distance / 200).toInt() + 1)
        val steps = (0 until count).map {
            val a = from.towards(to, it.toDouble() / count)
            val c = from.towards(to, (it + 1.0) / count)
            val d = a.distanceMeters(c)
            mapOf(
                "start_location" to a.json(),
                "end_location" to c.json(),
                "distance" to mapOf("value" to d.roundToInt(), "text" to "${d.roundToInt()} m"),
                "duration" to mapOf("value" to (d / WALK_SPEED).roundToInt(), "text" to "${(d / WALK_SPEED / 60).roundToInt()} min"),
                "polyline" to mapOf("points" to encodePolyline(listOf(a, c))),
            )
        }
        // One route with one leg that holds only steps: no leg distance, duration or addresses and
        // no overview_polyline or bounds, all of which the Directions API includes.
        return mapOf(
            "routes" to listOf(mapOf("legs" to listOf(mapOf("steps" to steps)))),
            "status" to "OK",
        )
    }

    private fun encodePolyline(points: List<Point>): String {
        val out = StringBuilder()
        var lastLat = 0L
        var lastLng = 0L
        for (p in points) {
            val lat = (p.lat * 1e5).roundToLong()
            val lng = (p.lng * 1e5).roundToLong()
            for (delta in longArrayOf(lat - lastLat, lng - lastLng)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) {
                    out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                    v = v shr 5
                }
                out.append((v + 63).toInt().toChar())
            }
            lastLat = lat
            lastLng = lng
        }
        return out.toString()
    }

    // ---- configuration ----

    private fun configuration(b: JsonNode): Any {
        cityId(b)
        val account = riderOrNull(b)
        val subServices = b.path("sub_services").map { it.asText() }
        return mapOf(
            "app_configuration_map" to mapOf(
                "swap_address_enabled" to true,
                "destination_first" to false,
                "manual_origin_selection" to city.polygons.any { it.isAirport },
                "edit_origin_from_destination" to true,
                "skip_origin" to false,
                "collapsed_suggestions" to false,
                "price_breakdown" to true,
                "cancellation_reasons_enabled" to true,
                "show_public_transport_line_details" to city.pois.any { it.lines.isNotEmpty() },
                "send_token_to_recaptcha" to false,
                "disable_profile_switcher_on_proposal_screen" to false,
                "display_wav_toggle_in_map" to true,
                "sub_services" to subServices,
            ),
            "sign_up_configurations" to mapOf("sign_up_type" to "phone"),
            "menu" to listOf(
                "FAVORITES" to "Favorites", "RIDE_HISTORY" to "Ride history", "SCHEDULED_RIDES" to "Scheduled rides",
                "VIAPASS" to "Ride pass", "BILLING" to "Payment", "SHARE" to "Share", "INBOX" to "Inbox", "HELP_CENTER" to "Help center",
            ).map { (type, label) -> mapOf("type" to type, "label" to label) } +
                mapOf("type" to "URL", "label" to "Pass terms", "action_data" to mapOf("url" to ownUrl.resolve(TERMS_PATH).toString())),
            "free_rides_enabled" to ((account?.balanceCents ?: 0) > 0),
            "inbox_enabled" to true,
            "help_center_url" to city.helpCenterHost,
            "subscription_terms_of_use_link" to ownUrl.resolve(TERMS_PATH).toString(),
            "sunshine_chat_account_key" to city.chatAccountKey,
        )
    }

    /** Booleans only: the response holds a name → Boolean map. Paying features need a supported payment method. */
    private fun featureToggles(b: JsonNode): Any {
        cityId(b)
        val payments = b.path("supported_payment_methods").map { it.asText() }
        if (payments.isEmpty()) throw ApiException(400, "PaymentMethodNotSupported", "No supported payment method sent")
        val card = "CREDIT_CARD" in payments
        return mapOf(
            "feature_toggles" to mapOf(
                "allow_prescheduling_rides" to true,
                "prescheduling_v3" to true,
                "plus_one_types" to true,
                "plus_one_types_items" to true,
                "add_extra_passenger_step" to true,
                "passenger_count_change" to true,
                "pickup_and_dropoff_notes" to true,
                "show_poi_overlay" to city.pois.isNotEmpty(),
                "show_travel_reason_popup" to false,
                "remove_price_breakdown" to !card,
                "show_driver_info_in_wait_for_ride" to true,
                "tipping" to card,
                "via_pass" to card,
            ),
        )
    }

    private fun cityJson() = mapOf("city_id" to city.id, "name" to city.name, "time_zone" to city.zone.id)

    /** The city whose area holds the location; outside every area the request is refused. */
    private fun cityInfo(b: JsonNode): Any {
        val p = point(b.path("location"), "location")
        if (city.polygonAt(p) == null && p.distanceMeters(city.centre) > 50_000) {
            throw ApiException(400, "TException", "No service at this location")
        }
        return mapOf("city_info" to cityJson())
    }

    private fun serviceAreas(b: JsonNode): Any {
        cityId(b)
        val main = city.polygons.first { !it.isAirport }
        return mapOf(
            "polygons" to city.polygons.map { polygon ->
                mapOf(
                    "id" to polygon.id,
                    "label" to polygon.label,
                    "points" to polygon.points.map { it.json() },
                    "is_overlay" to false,
                    "is_airport" to polygon.isAirport,
                    "is_manual_whitelist_selection" to polygon.isAirport,
                    "is_selectable" to true,
                    // from the airport riders go into town only
                    "permitted_destination_polygon_ids" to if (polygon.isAirport) listOf(main.id) else null,
                )
            },
            "settings" to mapOf(
                "destination_blocked_error_message" to "Rides from ${city.polygons.first { it.isAirport }.label} go to ${main.label} only",
                "use_multiple_origin_polygons" to (city.polygons.size > 1),
            ),
        )
    }

    /** Airport pickup spots: points on the polygon ring, halfway to the centre of the airport area. */
    private fun whitelists(b: JsonNode): Any {
        val id = b.path("polygon_id").asInt(-1)
        val polygon = city.polygons.firstOrNull { it.id == id } ?: throw ApiException(400, "TException", "Unknown polygon $id")
        val lat = polygon.points.map { it.lat }.average()
        val lng = polygon.points.map { it.lng }.average()
        val centre = Point(lat, lng)
        return mapOf(
            "locations" to polygon.points.filterIndexed { i, _ -> i % 2 == 0 }.mapIndexed { i, p ->
                mapOf("label" to "${polygon.label} pickup ${i + 1}", "latlng" to centre.towards(p, 0.5).json())
            },
            "is_service_active" to true,
            "is_show_manual_selection_at_dropoff" to true,
        )
    }

    private fun shareConfiguration(b: JsonNode): Any {
        val code = referralCode(rider(b))
        return mapOf(
            "promo_code" to code,
            "share_content" to mapOf(
                "share_message" to "Ride with me in ${city.name}: use code $code for a free ride.",
                "email_subject" to "A free ride in ${city.name}",
                "email_body" to "Sign up with code $code and your first ride is on me.",
            ),
            // The city's pages on the social networks: a web address, and the id the network's own app opens.
            "facebook" to socialPage("https://www.facebook.com/", city.id),
            "instagram" to socialPage("https://www.instagram.com/", city.id),
            "twitter" to socialPage("https://twitter.com/", city.id),
        )
    }

    private fun socialPage(site: String, cityId: Any) = mapOf("url" to "${site}ridewithvia$cityId", "page_id" to "ridewithvia$cityId")

    private fun plusOneTypes(b: JsonNode): Any {
        rider(b)
        cityId(b)
        return mapOf(
            "plus_one_types_passengers" to listOf(
                mapOf("id" to 1, "name" to "Adult", "type" to "adult", "max_count" to MAX_PASSENGERS - 1, "current_passengers_count" to 0),
                mapOf("id" to 2, "name" to "Child", "type" to "child", "max_count" to 2, "current_passengers_count" to 0),
            ),
            "plus_one_types_items" to listOf(
                mapOf("id" to 3, "name" to "Bike", "type" to "bike", "max_count" to 1, "current_passengers_count" to 0),
            ),
            "maximum_total_passengers_count" to MAX_PASSENGERS,
            "maximum_total_items_count" to 1,
        )
    }

    /**
     * Basic: the city; advanced (signed-in riders): the booking options and the agreement each needs; the partner's
     * option is an external one, with its logo.
     */
    private fun flexityReader(url: okhttp3.HttpUrl, b: JsonNode): Any {
        if (url.encodedPath.endsWith("basic")) return mapOf("settings" to mapOf("city_id" to city.id))
        val account = rider(b)
        if (b.path("settings_group").asText("") != "rider-app") throw ApiException(400, "TException", "Unknown settings group")
        val agreed = account.agreements
        return mapOf(
            "settings" to mapOf(
                "proposal_options" to OPTION_NAMES.map { (id, name) ->
                    mapOf(
                        "proposal_options_id" to id.lowercase(),
                        "name" to name,
                        "option_title" to "$name ride in ${city.name}",
                        "attribution_category" to "external".takeIf { id == PARTNER },
                        "proposal_options_logo_url" to url.resolve(PARTNER_LOGO_PATH).toString().takeIf { id == PARTNER },
                        "agreement" to mapOf("agreement_id" to "terms-$id".lowercase(), "is_required" to ("terms-$id".lowercase() !in agreed)),
                    )
                },
                "rider_agreements" to OPTION_NAMES.keys.map {
                    mapOf("agreement_id" to "terms-$it".lowercase(), "agreement_title" to "Terms of ${it.lowercase().replace('_', ' ')} rides")
                },
            ),
        )
    }

    // ---- account ----

    private fun accountJson(a: Account): Map<String, Any?> = mapOf(
        "rider_profile" to mapOf(
            "name" to mapOf("first_name" to a.firstName, "last_name" to a.lastName),
            "contact" to mapOf("email" to a.email, "phone" to a.phone),
            "payment_method" to "CREDIT_CARD",
            "is_wav_required" to a.wavRequired,
        ),
        "account_balance" to mapOf(
            "balance_ride_credit" to a.balanceCents / 100.0,
            "balance_as_string" to money(a.balanceCents),
        ),
        "active_subscription" to activeSubscription(a),
        "is_auto_renew_subscription" to a.autoRenew,
        "email_verification_state" to emailVerification(a),
        "referral_code" to referralCode(a),
    )

    private fun referralCode(a: Account) = "RIDE${a.riderId.toString(36).uppercase()}"

    private fun emailVerification(a: Account) =
        if (!a.emailVerified) {
            mapOf("state" to "NOT_VERIFIED", "warning_title" to "Please verify ${a.email}")
        } else {
            mapOf("state" to "VERIFIED")
        }

    private fun activeSubscription(a: Account): Map<String, Any?>? {
        val until = a.subscriptionUntil ?: return null
        if (until < now()) return null
        val option = purchaseOptions.first { it.id == a.subscriptionOptionId }
        val end = Instant.ofEpochSecond(until).atZone(city.zone).toLocalDate()
        return passJson(option) + ("terms_str" to "Unlimited rides until $end")
    }

    /** A pass as a subscription: its title and the link to its terms on this server. */
    private fun passJson(o: PurchaseOption) = mapOf(
        "id" to o.id,
        "title" to "${o.type.replaceFirstChar { it.uppercase() }} pass",
        "terms_link" to ownUrl.resolve("$TERMS_PATH/${o.type}").toString(),
    )

    /** The terms page of the pass of that type, or of every pass for none. */
    private fun termsPage(type: String): MockResponse {
        val options = purchaseOptions.filter { type.isEmpty() || it.type == type }
        if (options.isEmpty()) return MockResponse().setResponseCode(404)
        val items = options.joinToString("") { "<li>The ${it.type} pass: ${it.termDays} days of unlimited shared rides in ${city.name} for ${money(it.cents)}</li>" }
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body><h1>Pass terms</h1><ul>$items</ul></body></html>")
    }

    private fun account(a: Account): Any = mapOf(
        "rider_account" to accountJson(a),
        "wav_info" to mapOf("is_wav" to a.wavRequired, "wav_title" to "Wheelchair accessible vehicle"),
        "accepted_agreements" to mapOf(
            "proposal_options_agreements" to OPTION_NAMES.keys.map { it.lowercase() }.filter { "terms-$it" in a.agreements }.map {
                mapOf("proposal_options_id" to it, "agreements" to listOf(mapOf("agreement_id" to "terms-$it")))
            },
        ),
        "personas" to a.personaIds.map {
            mapOf("persona_id" to it, "persona_type" to if (it == a.personaIds[0]) "PERSONAL" else "CORPORATE_BUSINESS", "default_payment_method_id" to a.defaultMethods[it])
        },
        "active_persona_id" to a.activePersonaId,
        "payment_methods" to a.paymentMethods.map {
            mapOf(
                "payment_method_id" to it.id,
                "payment_method_type" to it.type,
                "viewable_card_details" to it.lastFour?.let { last -> mapOf("cc_name" to it.ccName, "last_four_digits" to last) },
            )
        },
        "buy_subscription_info" to null,
        "subscription_purchase_options" to purchaseOptions.map { optionJson(it) },
        "credit_purchase_options" to emptyList<Any>(),
    )

    private fun optionJson(o: PurchaseOption) = mapOf(
        "id" to o.id,
        "type" to o.type,
        "term_days" to o.termDays,
        "amount_to_pay_in_cents" to o.cents,
        "currency" to city.currency,
        "includes_tax" to true,
        "option_explanation" to "${o.termDays} days of unlimited rides for ${money(o.cents)}",
        "option_confirmation" to "Buy the ${o.type} pass for ${money(o.cents)}?",
    )

    private fun updateProfile(b: JsonNode): Any {
        val a = rider(b)
        val profile = b.path("rider_profile")
        if (!profile.isObject) throw ApiException(400, "TException", "rider_profile is missing")
        profile.path("name").path("first_name").textValue()?.let { a.firstName = it }
        profile.path("name").path("last_name").textValue()?.let { a.lastName = it }
        val email = profile.path("contact").path("email").textValue()
        if (email != null) {
            if (!email.contains('@')) throw ApiException(400, "EmailVerificationError", "That email address is not valid")
            a.email = email
        }
        profile.path("contact").path("phone").textValue()?.let { a.phone = it }
        profile.path("is_wav_required").takeIf { it.isBoolean }?.let { a.wavRequired = it.booleanValue() }
        return mapOf("message" to "Saved the profile of ${a.firstName} ${a.lastName}")
    }

    private fun choosePersona(b: JsonNode): Any {
        val a = rider(b)
        val chosen = b.path("chosen_persona").path("persona_id")
        if (!chosen.canConvertToLong() || chosen.asLong() !in a.personaIds) throw ApiException(400, "TException", "Unknown profile")
        a.activePersonaId = chosen.asLong()
        return emptyMap<String, Any>()
    }

    @Synchronized
    fun setEmailVerified(riderId: Long, verified: Boolean) {
        accounts.computeIfAbsent(riderId) { Account(it) }.emailVerified = verified
    }

    /** What the app shows when a ride is refused for an unverified email: send the link again, or open the mail app. */
    private fun emailAnnouncement(a: Account) = mapOf(
        "title" to "Verify your email",
        "body" to "We sent a link to ${a.email}. Open it to verify your email, then request your ride again.",
        "buttons" to listOf(mapOf("label" to "Resend", "action" to "RESEND_EMAIL"), mapOf("label" to "Open mail", "action" to "OPEN_MAIL")),
    )

    private fun resendEmailVerification(b: JsonNode): Any {
        val a = rider(b)
        if (a.emailVerified) throw ApiException(400, "EmailVerificationError", "${a.email} is already verified")
        return mapOf("email_verification_state" to emailVerification(a))
    }

    private fun webVerification(b: JsonNode): Any {
        val riderId = b.path("rider_id")
        if (!riderId.canConvertToLong()) throw ApiException(400, "TException", "rider_id is missing")
        val stage = b.path("stage").asText("id")
        val host = "verify.example.com"
        return mapOf(
            "url" to "https://$host/${b.path("env").asText("prod")}/$stage?rider=${riderId.asLong()}&locale=${b.path("locale").asText("en")}" +
                (b.path("proposal_uuid").textValue()?.let { "&proposal=$it" } ?: ""),
            "success_redirect_url" to "https://$host/done",
            "title" to "Verify your ${stage.replace('_', ' ')}",
            "web_view_type" to "in_app",
            "javascript_allowed_domains" to listOf(host),
        )
    }

    // ---- proposals and booking ----

    private fun fare(distanceMeters: Double, isPrivate: Boolean, passengers: Int): Int {
        val base = BASE_FARE_CENTS + distanceMeters / 1000 * FARE_PER_KM_CENTS
        val one = if (isPrivate) base * PRIVATE_FACTOR else base
        return (one * (1 + (passengers - 1) * EXTRA_PASSENGER_SHARE)).roundToInt()
    }

    /**
     * Two options, shared and private: price from the distance, pickup ETA from the distance of the nearest van
     * (vans wait at the centre), duration at city speed (shared rides take detours). Rides of [PARTNER_MIN_RIDE_METERS]
     * and more, booked for now, are offered by the partner's taxi too; rides for now whose drop-off is near a stop of
     * the transit line, a shared van to the line and the train ([transitTrip]), priced from both legs.
     */
    private fun proposals(b: JsonNode, prescheduled: Boolean): Any {
        val a = rider(b)
        if (!a.emailVerified) throw ApiException(400, "EmailVerificationError", "${a.email} is not verified", emailAnnouncement(a))
        cityId(b)
        // no rides on a card the provider refuses
        a.paymentMethods.firstOrNull { it.id == a.defaultMethods[a.activePersonaId] && it.id in refusedCards }?.let {
            val announcement = mapOf("title" to "Your card was declined", "body" to "Your ${it.ccName} ending in ${it.lastFour} was declined. Add another card to ride.")
            throw ApiException(402, "PaymentError", "The default card was declined", announcement)
        }
        val origin = point(b.path("origin"), "origin")
        val destination = point(b.path("destination"), "destination")
        val from = inArea(origin, "pickup")
        val to = inArea(destination, "destination")
        if (from.isAirport && to.isAirport) throw ApiException(400, "RideRequestRefused", "Pickup and destination are both at the airport")
        val distance = origin.distanceMeters(destination)
        if (distance < MIN_RIDE_METERS) throw ApiException(400, "RideRequestRefused", "The destination is within walking distance")
        val passengers = b.path("passengers_count").asInt(1).coerceAtLeast(1)
        if (passengers > MAX_PASSENGERS) throw ApiException(400, "RideRequestRefused", "At most $MAX_PASSENGERS passengers per ride")
        val pickupStart = if (prescheduled) scheduledStart(b) else now()
        // Times use straight-line distances at a fixed 8 m/s, not live vans or routed roads. An
        // origin 4,000 m from the centre gets 500 + 120 = 620 s to pickup, plus 180 s for a shared
        // ride. A 5,000 m shared ride lasts 5000 / 8 × 1.3 = 812 + 60 = 872 s.
        val approach = (city.centre.distanceMeters(origin) / CITY_SPEED).toLong() + 120
        val suppliers = listOf("VIA" to false, "VIA_PRIVATE" to true) +
            if (!prescheduled && distance >= PARTNER_MIN_RIDE_METERS) listOf(PARTNER to true) else emptyList()
        // shared rides are included in an active pass
        val hasPass = activeSubscription(a) != null
        val quoteList = suppliers.map { (supplier, isPrivate) ->
            val duration = (distance / CITY_SPEED * if (isPrivate) 1.0 else SHARED_DETOUR).toLong() + 60
            Quote(
                UUID.randomUUID().toString(), ids.incrementAndGet(), a.riderId, origin, destination, supplier,
                if (hasPass && !isPrivate) 0 else fare(distance, isPrivate, passengers),
                if (prescheduled) 0 else approach + if (isPrivate) 0 else 180,
                duration, pickupStart, passengers, prescheduled,
            ).also { quotes[it.uuid] = it }
        } + listOfNotNull(transitTrip(origin, destination)?.takeIf { !prescheduled }?.let { t ->
            Quote(
                UUID.randomUUID().toString(), ids.incrementAndGet(), a.riderId, origin, destination, MULTI_LEG,
                (if (hasPass) 0 else fare(t.vanMeters, false, passengers)) + RAIL_FARE_CENTS * passengers,
                approach + 180, t.vanSeconds + TRANSFER_SECONDS + t.railSeconds, pickupStart, passengers, false,
            ).also { quotes[it.uuid] = it }
        })
        val proposalsJson = quoteList.map { q -> proposalJson(q) }
        val uuid = UUID.randomUUID().toString()
        return if (prescheduled) {
            mapOf(
                "uuid" to uuid,
                "proposal" to proposalsJson.first(),
                "proposals" to proposalsJson,
                "header_text" to "Rides on ${Instant.ofEpochSecond(pickupStart).atZone(city.zone).toLocalDate()}",
                "request_id" to uuid,
            )
        } else {
            mapOf(
                "uuid" to uuid,
                "proposal" to proposalsJson.first(),
                "proposals" to quoteList.zip(proposalsJson).map { (q, p) ->
                    mapOf(
                        "proposal_type" to "IMMEDIATE",
                        "proposal" to p,
                        "ride_supplier" to q.supplier.takeUnless { it == PARTNER },
                        "currency" to city.currency,
                        "is_recommended" to (q.supplier == "VIA"),
                        "ride_category_label" to (OPTION_NAMES[q.supplier] ?: "Van + MetroLink"),
                        "do_eta_info" to etaText(q.pickupStart + q.pickupEtaSeconds + q.durationSeconds),
                        "call_to_action_button_text" to "Book ${money(q.priceCents)}",
                        "can_show_route" to true,
                    )
                },
                "currency" to city.currency,
                "pricing_message" to "${"%.1f".format(distance / 1000)} km",
                "zoom_time_in_seconds" to 5,
                "request_id" to uuid,
            )
        }
    }

    private fun etaText(epochSeconds: Long) =
        "Arrive by " + Instant.ofEpochSecond(epochSeconds).atZone(city.zone).toLocalTime().withSecond(0).withNano(0)

    private fun rideInfo(q: Quote): Map<String, Any?> = mapOf(
        "rider_id" to q.riderId,
        "origin" to mapOf("latlng" to q.origin.json(), "description" to pointToAddress(q.origin)),
        "destination" to mapOf("latlng" to q.destination.json(), "description" to pointToAddress(q.destination)),
        "pickup" to mapOf(
            "location" to mapOf(
                "latlng" to q.origin.json(),
                "description" to pointToAddress(q.origin),
                "short_description" to pointToAddress(q.origin).substringBefore(','),
            ),
            "eta_time" to (q.pickupStart + q.pickupEtaSeconds).toDouble(),
            "walking_distance_in_meters" to 0,
        ),
        "dropoff" to mapOf(
            "location" to mapOf(
                "latlng" to q.destination.json(),
                "description" to pointToAddress(q.destination),
                "short_description" to pointToAddress(q.destination).substringBefore(','),
            ),
            "eta_time" to (q.pickupStart + q.pickupEtaSeconds + q.durationSeconds).toDouble(),
            "walking_distance_in_meters" to 0,
        ),
        "pickup_start_ts" to q.pickupStart + q.pickupEtaSeconds,
        "pickup_end_ts" to q.pickupStart + q.pickupEtaSeconds + PICKUP_WINDOW_SECONDS,
        "time_display_type" to if (q.prescheduled) "PICKUP_WINDOW" else "PICKUP_ETA",
        "duration" to "${(q.durationSeconds / 60.0).roundToInt()} min",
        "ride_cost" to q.priceCents,
        "ride_cost_as_string" to money(q.priceCents),
    )

    /**
     * The partner's offer is a third-party ride booked under its option; the partner, not this service, holds its
     * price, so the offer carries no expiry.
     */
    private fun proposalJson(q: Quote): Map<String, Any?> {
        val partner = q.supplier == PARTNER
        val legs = listOf(mapOf("type" to "third_party", "proposal_options_id" to PARTNER.lowercase()))
        return mapOf(
            "proposal_id" to q.proposalId,
            "proposal_uuid" to q.uuid,
            "ride_info" to if (partner) rideInfo(q) + ("legs_preview" to legs) else rideInfo(q),
            "issue_time" to now().toDouble(),
            "expiry_time" to (now() + PROPOSAL_TTL_SECONDS).toDouble().takeUnless { partner },
            "time_to_expiry" to PROPOSAL_TTL_SECONDS.toDouble().takeUnless { partner },
            "proposal_type" to if (partner) "third_party" else if (q.supplier == MULTI_LEG) "multi_leg_public_transportation" else if (q.prescheduled) "PENDING" else "IMMEDIATE",
            "ride_supplier" to q.supplier.takeUnless { partner },
            "currency" to city.currency,
            "call_to_action_button_text" to "Book ${money(q.priceCents)}",
            "can_show_route" to true,
        )
    }

    private fun quote(b: JsonNode, a: Account): Quote {
        val uuid = b.path("proposal_uuid").asText("")
        val q = quotes[uuid] ?: throw ApiException(400, "ProposalAcceptanceRefused", "This offer is no longer available")
        if (q.riderId != a.riderId) throw ApiException(403, "ProposalAcceptanceRefused", "This offer was made to another rider")
        return q
    }

    private fun acceptAgreement(b: JsonNode): Any {
        val a = rider(b)
        val id = b.path("agreement_id").asText("")
        if (!id.startsWith("terms-")) throw ApiException(400, "TException", "Unknown agreement $id")
        a.agreements += id
        return emptyMap<String, Any>()
    }

    private fun accept(b: JsonNode): Any {
        val a = rider(b)
        val q = quote(b, a)
        if (currentRides[a.riderId] != null) throw ApiException(409, "DoubleBookingError", "You already have a ride booked")
        quotes.remove(q.uuid)
        val ride = Ride(ids.incrementAndGet(), q)
        currentRides[a.riderId] = ride
        a.rides += ride
        return mapOf("ride_id" to ride.id)
    }

    private fun bookPrescheduled(b: JsonNode): Any {
        val a = rider(b)
        val q = quote(b, a)
        if (!q.prescheduled) throw ApiException(400, "PrescheduledRideStatusError", "This offer is not for a scheduled ride")
        if (a.rides.any { it.quote.prescheduled && abs(it.quote.pickupStart - q.pickupStart) < PICKUP_WINDOW_SECONDS }) {
            throw ApiException(409, "DoubleBookingError", "You already have a ride at that time")
        }
        quotes.remove(q.uuid)
        val ride = Ride(ids.incrementAndGet(), q)
        a.rides += ride
        val at = Instant.ofEpochSecond(q.pickupStart).atZone(city.zone)
        return mapOf(
            "confirmation_type" to "RESERVED",
            // the slot is reserved now; the van is assigned later, which the app does not wait for
            "is_pending_for_assignment" to false,
            "pickup_start_timestamp" to q.pickupStart,
            "pickup_end_timestamp" to q.pickupStart + PICKUP_WINDOW_SECONDS,
            "title" to "Ride booked",
            "message" to "Pickup on ${at.toLocalDate()} from ${at.toLocalTime()} at ${pointToAddress(q.origin)}",
            "book_return_button_text" to "Book the return ride",
            "proposal_options_id" to q.uuid,
            "prescheduled_recurring_series" to mapOf(
                "prescheduled_recurring_series_details" to mapOf(
                    "origin" to mapOf("geocoded_address" to pointToAddress(q.origin)),
                ),
            ),
        )
    }

    /** The rider's booked scheduled rides that were not cancelled, soonest first; each is one ride in a van. */
    private fun prescheduledRides(b: JsonNode): Any {
        val a = rider(b)
        cityId(b)
        val rides = a.rides.filter { it.quote.prescheduled && it.cancelled == null }.sortedBy { it.quote.pickupStart }
        return mapOf(
            "rides" to rides.map {
                mapOf(
                    "pickup_start_timestamp" to it.quote.pickupStart,
                    "display_status" to mapOf("type" to "RESERVED", "title" to "Reserved"),
                    "legs_preview" to listOf(
                        mapOf("type" to "via", "duration" to (it.quote.durationSeconds / 60.0).roundToInt(), "service_name" to OPTION_NAMES[it.quote.supplier]),
                    ),
                )
            },
        )
    }

    /** The start of the ride schedule: ride_schedule.start_time (epoch s or ms) or the first slot of `day`. */
    private fun scheduledStart(b: JsonNode): Long {
        val schedule = b.path("ride_schedule")
        val start = listOf("start_time", "startTime", "timestamp").map { schedule.path(it) }.firstOrNull { it.canConvertToLong() }
        val seconds = when {
            start != null -> start.asLong().let { if (it > 100_000_000_000L) it / 1000 else it }
            else -> slots(day(b)).firstOrNull()?.first ?: throw ApiException(400, "InvalidTimeError", "No time left on that day")
        }
        if (seconds < now() + MIN_LEAD_SECONDS) throw ApiException(400, "InvalidTimeError", "Pick a time at least 30 minutes from now")
        if (seconds > now() + DAYS_AHEAD * 86_400L) throw ApiException(400, "InvalidTimeError", "Rides can be booked $DAYS_AHEAD days ahead")
        return seconds
    }

    private fun day(b: JsonNode): LocalDate {
        val text = b.path("day").textValue() ?: b.path("ride_schedule").path("day").textValue()
        val today = LocalDate.now(city.zone)
        val day = try {
            text?.let(LocalDate::parse) ?: today
        } catch (e: Exception) {
            throw ApiException(400, "InvalidTimeError", "The day must be written yyyy-MM-dd")
        }
        if (day.isBefore(today) || day.isAfter(today.plusDays(DAYS_AHEAD.toLong()))) {
            throw ApiException(400, "InvalidTimeError", "Rides can be booked from today to $DAYS_AHEAD days ahead")
        }
        return day
    }

    /** 15-minute pickup windows of the service hours, from 30 minutes from now on. */
    private fun slots(day: LocalDate): List<Pair<Long, Long>> {
        val open = ZonedDateTime.of(day.atTime(SERVICE_START_HOUR, 0), city.zone).toEpochSecond()
        val close = ZonedDateTime.of(day.atTime(SERVICE_END_HOUR, 0), city.zone).toEpochSecond()
        val earliest = now() + MIN_LEAD_SECONDS
        return (open until close step PICKUP_WINDOW_SECONDS).filter { it >= earliest }.map { it to it + PICKUP_WINDOW_SECONDS }
    }

    private fun timeslots(b: JsonNode): Any {
        rider(b)
        cityId(b)
        inArea(point(b.path("origin"), "origin"), "pickup")
        if (b.path("destination").path("lat").isNumber) inArea(point(b.path("destination"), "destination"), "destination")
        // asked for no day after the last slot of today: tomorrow's
        val day = day(b).let { if (!b.hasNonNull("day") && slots(it).isEmpty()) it.plusDays(1) else it }
        val method = b.path("timeslot_method").asText("pickup")
        val slots = slots(day)
        return mapOf(
            "booking_types" to if (day == LocalDate.now(city.zone)) listOf("immediate", "schedule") else listOf("schedule"),
            "day" to day.toString(),
            "timeslot_method" to method,
            "timeslots" to slots.map { (start, end) ->
                val t = Instant.ofEpochSecond(start).atZone(city.zone).toLocalTime()
                mapOf("start_ts" to start, "end_ts" to end, "label" to "$t")
            },
            "days_ahead_to_prevent_recurring_rides" to DAYS_AHEAD,
        )
    }

    /** Pickup-time booking always; drop-off-time booking where the ride ends in town (set, not at the airport). */
    private fun timeslotMethods(b: JsonNode): Any {
        rider(b)
        inArea(point(b.path("origin"), "origin"), "pickup")
        val to = if (b.path("destination").path("lat").isNumber) inArea(point(b.path("destination"), "destination"), "destination") else null
        return mapOf("methods" to if (to == null || to.isAirport) listOf("pickup") else listOf("pickup", "dropoff"))
    }

    /**
     * The current ride moves on one phase every [BEATS_PER_PHASE] heartbeats: searching for a driver (booked),
     * accepted (a driver on the way from the centre), boarded (riding), finished; after that no current ride.
     */
    private fun heartbeat(b: JsonNode): Any {
        val a = rider(b)
        val ride = currentRides[a.riderId]
            ?: return mapOf("current_ride_details" to null, "pending_ride_status" to null, "route_identifier" to null)
        // The ride moves on with each poll, not with time or a driver's actions. Beats 0–1 are
        // searching and beats 2–3 accepted, with the van halfway to the pickup at beat 2 and at it
        // at beat 3. Beats 4–5 are boarded and 6–7 finished, and the ninth poll (beat 8) clears
        // the ride, so faster polling ends the ride sooner.
        val beat = ride.heartbeats++
        val phase = beat / BEATS_PER_PHASE
        val within = (beat % BEATS_PER_PHASE + 1).toDouble() / BEATS_PER_PHASE
        val q = ride.quote
        val status = PHASES.getOrNull(phase)
        if (status == null) {
            currentRides.remove(a.riderId)
            return mapOf("current_ride_details" to null, "pending_ride_status" to null, "route_identifier" to null)
        }
        val van = when (status) {
            "ACCEPTED" -> city.centre.towards(q.origin, within)
            "BOARDED" -> q.origin.towards(q.destination, within)
            "FINISHED" -> q.destination
            else -> null
        }
        val target = if (status == "ACCEPTED") q.origin else q.destination
        val info = rideInfo(q) + mapOf(
            "van_info" to van?.let {
                mapOf(
                    "current_location" to mapOf("latlng" to it.json(), "bearing" to it.bearingTo(target)),
                    "van_model" to "Mercedes Sprinter",
                    "plate_number_str" to "VIA-${ride.id % 1000}",
                )
            },
            "driver_info" to van?.let { mapOf("name" to mapOf("first_name" to DRIVERS[(ride.id % DRIVERS.size).toInt()], "last_name" to "")) },
        )
        return mapOf(
            "current_ride_details" to mapOf("ride_id" to ride.id, "ride_info" to info, "ride_status" to status, "status" to null),
            "pending_ride_status" to null,
            "route_identifier" to "${ride.id}-$status",
        )
    }

    /** Free before a driver is assigned, then a fee that grows as the driver comes closer. */
    private fun cancellationFee(b: JsonNode): Any {
        val a = rider(b)
        val ride = currentRides[a.riderId] ?: throw ApiException(400, "TException", "No ride to cancel")
        val fee = feeCents(ride)
        return mapOf(
            "cancellation" to mapOf(
                "cancellation_fee" to money(fee),
                "fee_explanation" to if (fee == 0) "Cancelling is free until a driver is assigned" else "A driver is on the way",
            ),
        )
    }

    private fun feeCents(ride: Ride): Int = when (PHASES.getOrElse(ride.heartbeats / BEATS_PER_PHASE) { "FINISHED" }) {
        "SEARCHING_FOR_DRIVER" -> 0
        "ACCEPTED" -> minOf(ride.quote.priceCents, 500)
        else -> throw ApiException(400, "TException", "The ride can no longer be cancelled")
    }

    /** Cancels the rider's current ride (it must be the one named): the fee of [feeCents] is charged, the ride ends. */
    private fun cancel(b: JsonNode): Any {
        val a = rider(b)
        cityId(b)
        val ride = currentRides[a.riderId]
        if (ride == null || ride.id != b.path("ride_id").asLong(-1)) throw ApiException(400, "TException", "No such ride to cancel")
        val fee = feeCents(ride)
        ride.cancelled = Cancellation(fee, b.path("cancellation_reason").textValue())
        a.balanceCents -= fee
        currentRides.remove(a.riderId)
        return emptyMap<String, Any>()
    }

    /**
     * The legs of a booked or offered trip (`proposal_id` is the offer's id or uuid): the Via ride from pickup to
     * drop-off, current while riding, with its times and the trip's price; a cancelled ride has no legs. A van-and-train
     * offer has the van ride to the boarding stop, then the train, and its tickets are bought through a web page.
     */
    private fun legsDetails(b: JsonNode): Any {
        val a = rider(b)
        cityId(b)
        val id = b.path("proposal_id").asText("")
        val ride = a.rides.firstOrNull { it.quote.uuid == id || it.quote.proposalId.toString() == id }
        val q = ride?.quote ?: quotes[id]?.takeIf { it.riderId == a.riderId }
            ?: throw ApiException(404, "TException", "No trip $id")
        if (ride?.cancelled != null) return mapOf("legs" to emptyList<Any>(), "disclaimer" to "This ride was cancelled")
        val pickupAt = q.pickupStart + q.pickupEtaSeconds
        val dropoffAt = pickupAt + q.durationSeconds
        val live = b.path("request_live_eta").asBoolean(false) && !q.prescheduled
        val trip = transitTrip(q.origin, q.destination)?.takeIf { q.supplier == MULTI_LEG }
        val railCents = if (trip == null) 0 else RAIL_FARE_CENTS * q.passengers
        val vanTo = trip?.boarding?.point ?: q.destination
        val vanTitle = trip?.boarding?.name ?: pointToAddress(q.destination)
        val vanAt = trip?.let { pickupAt + it.vanSeconds } ?: dropoffAt
        val leg = mapOf(
            "type" to "via",
            "leg_instructions" to "Ride to $vanTitle",
            "destination_title" to vanTitle,
            "pickup_description" to pointToAddress(q.origin),
            "pickup_time" to mapOf(
                "timestamp" to pickupAt,
                "timezone" to city.zone.id,
                "time_display_type" to if (live) "PICKUP_ETA" else "PICKUP_WINDOW",
            ),
            "pickup_title" to "Pickup",
            "dropoff_time" to mapOf("timestamp" to vanAt, "timezone" to city.zone.id),
            "dropoff_title" to "Drop-off",
            "price_str" to money(q.priceCents - railCents),
            "is_current" to (b.path("ride_status").asText("") == "BOARDED"),
            "service_name" to (OPTION_NAMES[q.supplier] ?: OPTION_NAMES["VIA"]),
            "dropoff_latlng" to vanTo.json(),
            "polyline" to listOf(q.origin.json(), vanTo.json()),
        )
        return mapOf(
            "legs" to listOf(leg) + listOfNotNull(trip?.let { railLeg(it, vanAt + TRANSFER_SECONDS, dropoffAt, railCents) }),
            "call_to_action" to trip?.let { mapOf("type" to "BUY_TICKET", "button_text" to "Buy tickets ${money(q.priceCents)}") },
            "requested_pickup_title" to pointToAddress(q.origin),
            "requested_dropoff_title" to pointToAddress(q.destination),
            "trip_price" to mapOf("label" to "Total", "price" to money(q.priceCents), "description" to "${q.passengers} passenger(s)"),
        )
    }

    private fun railLeg(t: TransitTrip, departAt: Long, arriveAt: Long, cents: Int): Map<String, Any?> {
        val stops = lineStops(t.line)
        return mapOf(
            "type" to "train",
            "leg_instructions" to "Take ${lineName(t.line)} to ${t.alighting.name}",
            "destination_title" to t.alighting.name,
            "pickup_description" to t.boarding.name,
            "final_destination" to "towards ${if (t.alighting.point.lng < t.boarding.point.lng) stops.first().name else stops.last().name}",
            "pickup_time" to mapOf("timestamp" to departAt, "timezone" to city.zone.id),
            "pickup_title" to "Departs",
            "dropoff_time" to mapOf("timestamp" to arriveAt, "timezone" to city.zone.id),
            "dropoff_title" to "Arrives",
            "price_str" to money(cents),
            "line_name" to lineName(t.line),
            "line_color" to lineColor(t.line),
            "dropoff_latlng" to t.alighting.point.json(),
            "polyline" to listOf(t.boarding.point.json(), t.alighting.point.json()),
        )
    }

    /**
     * The van-and-train trip to [destination]: the van to the stop nearest [origin] on a line through the stop within
     * [NEAR_STOP_METERS] of the drop-off, then the train; null when no stop is that near or the van would ride as far
     * as to the drop-off's stop.
     */
    private fun transitTrip(origin: Point, destination: Point): TransitTrip? {
        val stops = city.pois.filter { it.lines.isNotEmpty() }
        val alighting = stops.minByOrNull { it.point.distanceMeters(destination) }
            ?.takeIf { it.point.distanceMeters(destination) <= NEAR_STOP_METERS } ?: return null
        val boarding = stops.filter { it != alighting && it.lines.any(alighting.lines::contains) }
            .minByOrNull { it.point.distanceMeters(origin) } ?: return null
        val vanMeters = origin.distanceMeters(boarding.point)
        if (vanMeters >= origin.distanceMeters(alighting.point)) return null
        return TransitTrip(
            boarding, alighting, boarding.lines.first(alighting.lines::contains), vanMeters,
            (vanMeters / CITY_SPEED * SHARED_DETOUR).toLong() + 60,
            (boarding.point.distanceMeters(alighting.point) / RAIL_SPEED).toLong(),
        )
    }

    private fun cancellationReasons(b: JsonNode): Any {
        rider(b)
        val type = b.path("reason_type").asText("")
        val reasons = when (type.lowercase()) {
            "before_assignment", "searching" -> listOf("Plans changed", "Waited too long", "Booked by mistake")
            else -> listOf("Plans changed", "Driver is too far", "Found another way", "Booked by mistake")
        }
        return mapOf("reasons" to reasons.mapIndexed { i, text -> mapOf("reason_id" to "$type-${i + 1}", "public_reason_text" to text) })
    }

    // ---- after the ride ----

    private fun finishedRide(b: JsonNode, a: Account): Ride {
        val id = b.path("ride_id")
        if (!id.canConvertToLong()) throw ApiException(400, "TException", "ride_id is missing")
        return a.rides.firstOrNull { it.id == id.asLong() } ?: throw ApiException(404, "TException", "No ride ${id.asLong()}")
    }

    private fun postRideData(b: JsonNode): Any {
        val a = rider(b)
        val ride = finishedRide(b, a)
        return mapOf(
            "ride_id" to ride.id,
            "ride_cost_as_string" to money(ride.quote.priceCents),
            "tip_options" to TIP_PERCENTS.map { money(ride.quote.priceCents * it / 100) },
            "feedback_given" to (ride.rating != null),
        )
    }

    private fun feedback(b: JsonNode): Any {
        val a = rider(b)
        val ride = finishedRide(b, a)
        // The rider may send the feedback without stars: no rating, only what else was given.
        val rating = b.path("rating")
        if (!rating.isNull && !rating.isMissingNode && (!rating.isInt || rating.asInt() !in 1..5)) {
            throw ApiException(400, "TException", "The rating must be 1 to 5")
        }
        if (rating.isInt) ride.rating = rating.asInt()
        b.path("comment").textValue()?.let { ride.feedback += it }
        val position = b.path("selected_tip_position")
        if (position.isInt) {
            ride.tipCents = ride.quote.priceCents * TIP_PERCENTS.getOrElse(position.asInt()) { 0 } / 100
        } else if (b.path("custom_tip_amount").isInt) {
            ride.tipCents = b.path("custom_tip_amount").asInt()
        }
        return emptyMap<String, Any>()
    }

    private fun feedbackDetails(b: JsonNode): Any {
        val a = rider(b)
        val ride = finishedRide(b, a)
        val text = b.path("explanation").asText("")
        if (text.isBlank()) throw ApiException(400, "TException", "Please tell us what happened")
        ride.feedback += text
        return emptyMap<String, Any>()
    }

    /** A tip needs a payment nonce issued by this server; the tip goes to the rider's last ride, a custom amount in cents as with the feedback. */
    private fun tip(b: JsonNode): Any {
        val a = rider(b)
        useNonce(b, a)
        val ride = a.rides.lastOrNull() ?: throw ApiException(400, "TException", "No ride to tip")
        val custom = b.path("custom_tip_amount")
        val selected = b.path("selected_tip_value")
        ride.tipCents = when {
            custom.isInt && custom.asInt() > 0 -> custom.asInt()
            selected.isNumber -> (selected.asDouble() * 100).roundToInt()
            else -> throw ApiException(400, "TException", "No tip amount")
        }
        return emptyMap<String, Any>()
    }

    // ---- places and transit ----

    private fun poiTypes(): Any = mapOf(
        "poi_types" to city.pois.map { it.typeId }.distinct().map {
            mapOf("type_id" to it, "name" to it.replace('_', ' '), "min_zoom" to 12f, "max_zoom" to 21f)
        },
    )

    /** Within `bounds` ("swLat,swLng,neLat,neLng"), or nearest to `user_location`/`location`, filtered by type and search terms. */
    private fun pois(b: JsonNode): Any {
        val bounds = b.path("bounds").textValue()?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        if (bounds != null && bounds.size != 4) throw ApiException(400, "TException", "bounds must be swLat,swLng,neLat,neLng")
        val near = listOf("user_location", "location", "lat_lng").map { b.path(it) }.firstOrNull { it.isObject }?.let { point(it, "location") }
        val types = b.path("type_ids").map { it.asText() }.toSet()
        val terms = b.path("search_terms").map { it.asText().lowercase() }
        var found = city.pois.filter { poi ->
            (bounds == null || poi.point.lat in bounds[0]..bounds[2] && poi.point.lng in bounds[1]..bounds[3]) &&
                (types.isEmpty() || poi.typeId in types) &&
                (terms.isEmpty() || terms.any { poi.name.lowercase().contains(it) })
        }
        if (near != null) found = found.sortedBy { it.point.distanceMeters(near) }
        val max = b.path("max_results").asInt(found.size)
        val pageSize = b.path("page_size").asInt(maxOf(1, max))
        val page = b.path("page_number").asInt(0)
        val pageItems = found.take(max).drop(page * pageSize).take(pageSize)
        return mapOf(
            "poi_objects" to pageItems.map {
                mapOf(
                    "id" to it.id,
                    "type_id" to it.typeId,
                    "lat_lng" to it.point.json(),
                    "object_data" to mapOf(
                        "name" to it.name,
                        "description" to (near?.let { n -> "${it.point.distanceMeters(n).roundToInt()} m away" } ?: pointToAddress(it.point)),
                        "display_on_map" to "true",
                    ),
                    "external_id" to if (it.lines.isEmpty()) null else it.id,
                )
            },
            // "Page n of m": the answer counts pages from 1 (the request from 0); an empty search is page 1 of 1.
            "page_num" to page + 1,
            "page_total" to maxOf(1, (found.take(max).size + pageSize - 1) / pageSize),
        )
    }

    /**
     * The van's route of a current ride, named by the heartbeat's `route_identifier` ("<ride id>-<status>"): the path
     * the heartbeat moves the van along (to the pickup while ACCEPTED, to the drop-off while BOARDED) and the stops
     * still ahead. Null when the id names no current ride (then it is a transit line).
     */
    private fun vanRoute(b: JsonNode): Any? {
        val id = b.path("route_id").asText("")
        val ride = currentRides.values.firstOrNull { id.startsWith("${it.id}-") } ?: return null
        val q = ride.quote
        val (from, to, stops) = when (id.removePrefix("${ride.id}-")) {
            "ACCEPTED" -> Triple(city.centre, q.origin, listOf(q.origin, q.destination))
            "BOARDED" -> Triple(q.origin, q.destination, listOf(q.destination))
            else -> throw ApiException(400, "CouldNotGetRiderCurrentRideRouteError", "The ride has no van route now")
        }
        // The van's route is 9 evenly spaced points on the straight line between the two ends, not
        // a path along streets as a driven route would be.
        return mapOf(
            "route_points" to (0..8).map { mapOf("lat_lng" to from.towards(to, it / 8.0).json()) },
            "stop_points" to stops.map { it.json() },
            "notify_distance" to 150,
        )
    }

    /** The transit line through the city's hubs, in order; a route or line id names a line colour. */
    private fun lineStops(line: String) = city.pois.filter { line in it.lines }.sortedBy { it.point.lng }

    private fun lineName(line: String) = "MetroLink ${line.replaceFirstChar { it.uppercase() }}"

    private fun lineColor(line: String) = if (line == "red") "#D3202F" else "#0072BC"

    private fun line(path: String, b: JsonNode): Any {
        val id = listOf("route_id", "line_id", "uuid").map { b.path(it) }.firstOrNull { !it.isMissingNode && !it.isNull }?.asText()
            ?: throw ApiException(400, "TException", "No line named")
        val stops = lineStops(id.lowercase()).ifEmpty { throw ApiException(404, "TException", "No line $id") }
        // The line is drawn as straight stretches between stops sorted west to east, 4 points per
        // stretch plus the last stop, not along the track.
        val polyline = stops.zipWithNext().flatMap { (x, y) -> (0 until 4).map { x.point.towards(y.point, it / 4.0) } } + stops.last().point
        val current = b.path("stop_id").asText(null) ?: stops.getOrNull(b.path("stop_sequence_in_line").asInt(-1))?.id
        return if (path == "/ops/rider/route/get") {
            mapOf(
                "route_points" to polyline.map { mapOf("lat_lng" to it.json()) },
                "stop_points" to stops.map { it.point.json() },
                "notify_distance" to 150,
            )
        } else {
            mapOf(
                "uuid" to id,
                // each stop with the stretch of line from the stop before it
                "stops" to stops.mapIndexed { i, it ->
                    val stretch = stops.getOrNull(i - 1)?.let { before -> (0..4).map { step -> before.point.towards(it.point, step / 4.0).json() } }
                    mapOf("name" to it.name, "location" to it.point.json(), "is_current_stop" to (it.id == current), "polyline" to stretch)
                },
                "polylines" to polyline.map { it.json() },
            )
        }
    }

    /** Departures of every line at the stop after the requested time (or now), every [HEADWAY_SECONDS]. */
    private fun timetable(b: JsonNode): Any {
        val stopId = listOf("external_id", "poi_id", "stop_id").map { b.path(it).asText("") }.firstOrNull { it.isNotEmpty() }
        val stop = city.pois.firstOrNull { it.id == stopId }
            ?: b.path("location").takeIf { it.isObject }?.let { point(it, "location") }?.let { p -> city.pois.filter { it.lines.isNotEmpty() }.minByOrNull { it.point.distanceMeters(p) } }
            ?: throw ApiException(400, "TException", "No stop named")
        if (stop.lines.isEmpty()) throw ApiException(400, "TException", "${stop.name} is not a transit stop")
        val from = b.path("timestamp").takeIf { it.canConvertToLong() }?.asLong()?.let { if (it > 100_000_000_000L) it / 1000 else it } ?: now()
        val count = b.path("count").asInt(4).coerceIn(1, 20)
        val items = stop.lines.flatMap { line ->
            val stops = lineStops(line)
            val sequence = stops.indexOf(stop)
            val offset = sequence * 180L + if (line == "blue") 300 else 0
            // Departures are computed rather than read from a transit timetable: every 600 s at
            // every hour, shifted 180 s per stop along the line and 300 s more on blue. For
            // example, from = 1000 at stop 1 on red gives offset 180 and first = ceil(820 / 600) ×
            // 600 + 180 = 1380.
            val first = ((from - offset + HEADWAY_SECONDS - 1) / HEADWAY_SECONDS) * HEADWAY_SECONDS + offset
            (0 until count).map { i ->
                val t = first + i * HEADWAY_SECONDS
                mapOf(
                    "line_id" to line,
                    "line_name" to lineName(line),
                    "line_color" to lineColor(line),
                    "stop_sequence_in_line" to sequence,
                    "from_timestamp" to t,
                    "to_timestamp" to t + 60,
                    "footer" to "towards ${stops.last().name}",
                )
            }
        }.sortedBy { it["from_timestamp"] as Long }
        return mapOf("uuid" to "${stop.id}-$from", "timetable_items" to items)
    }

    // ---- payments and passes ----

    private fun paymentClientData(b: JsonNode): Any {
        val a = rider(b)
        val amount = b.path("amount").asInt(0)
        return mapOf(
            "client_token" to "token-${a.riderId}-${UUID.randomUUID()}",
            "client_encryption_key" to clientEncryptionKey,
            "amount" to amount,
            "nonce" to null,
            "payment_action" to if (amount > 0) "authorize" else "tokenize",
            "provider_type" to "ADYEN",
            "currency" to city.currency,
        )
    }

    @Synchronized
    fun refuseDefaultCard(riderId: Long) {
        val a = accounts.computeIfAbsent(riderId) { Account(it) }
        refusedCards += a.defaultMethods.getValue(a.activePersonaId)
    }

    /** Issues a one-time nonce for one of the rider's payment methods. */
    private fun createNonce(b: JsonNode): Any {
        val a = rider(b)
        val method = b.path("payment_method_id").asText(a.defaultMethods[a.activePersonaId])
        if (a.paymentMethods.none { it.id == method }) throw ApiException(400, "CreditCardInvalid", "This card cannot be used")
        // The nonce is issued here, not by the provider, and only lets useNonce match it to this
        // rider once. Tips and pass purchases that use it store their amounts without charging
        // anything, where a provider-backed payment charges the card.
        val nonce = "nonce-" + UUID.randomUUID()
        nonces[nonce] = a.riderId
        return mapOf("nonce" to nonce, "payment_method_type" to "CREDIT_CARD", "provider_type" to "ADYEN")
    }

    private fun useNonce(b: JsonNode, a: Account) {
        val node = b.path("payment_nonce")
        val nonce = (if (node.isObject) node.path("nonce") else node).textValue()
            ?: throw ApiException(402, "PaymentError", "A payment is needed")
        if (nonces[nonce] != a.riderId) throw ApiException(402, "CreditCardInvalid", "The payment could not be confirmed")
        nonces.remove(nonce)
    }

    /** A payment event per finished or cancelled ride, under the booking option the ride was booked under. */
    private fun paymentHistory(b: JsonNode): Any {
        val a = rider(b)
        return mapOf(
            "payments" to a.rides.filter { it.cancelled != null || it.heartbeats >= PHASES.size * BEATS_PER_PHASE }.map {
                mapOf(
                    "payment_event_type" to if (it.cancelled != null) "RIDE_CANCEL" else "RIDE",
                    "is_post_ride" to false,
                    "is_waived" to ((it.cancelled?.feeCents ?: (it.quote.priceCents + it.tipCents)) == 0),
                    "is_failed" to false,
                    "ride_history_details" to mapOf("proposal_options_id" to it.quote.supplier.lowercase()),
                )
            },
        )
    }

    /** The methods the rider may still add to the profile: those the city accepts and the rider holds fewer of than allowed. */
    private fun availablePaymentMethods(b: JsonNode): Any {
        val a = rider(b)
        persona(b, a)
        return mapOf(
            "payment_methods" to acceptedMethods.filter { (type, max) -> a.paymentMethods.count { it.type == type } < max }
                .map { (type, max) -> mapOf("payment_method_type" to type, "max_allowed" to max) },
        )
    }

    /**
     * Saves a method and makes it the profile's default: a card from its encrypted fields (read with the card key,
     * checked as the provider would), PayPal or SEPA from the provider's authorization. A replaced card goes.
     */
    private fun addPaymentMethod(b: JsonNode): Any {
        val a = rider(b)
        val personaId = persona(b, a)
        if (b.path("provider_type").asText() != "ADYEN") throw ApiException(400, "TException", "Unknown payment provider")
        val type = b.path("payment_method_type").asText()
        val max = acceptedMethods[type] ?: throw ApiException(400, "PaymentMethodNotSupported", "$type is not accepted here")
        val replaced = b.path("replaced_payment_method_id").textValue()?.let { id ->
            a.paymentMethods.firstOrNull { it.id == id } ?: throw ApiException(400, "TException", "Unknown payment method $id")
        }
        if (replaced == null && a.paymentMethods.count { it.type == type } >= max) {
            throw ApiException(400, "PaymentError", "You cannot add another $type")
        }
        val method = if (type == "CREDIT_CARD") {
            card(b.path("encrypted_card_details"), a)
        } else {
            if (b.path("authorization").asText("").isEmpty()) throw ApiException(400, "PaymentError", "The $type authorization is missing")
            SavedMethod("${type.lowercase()}-${ids.incrementAndGet()}", type, null, null, null)
        }
        replaced?.let { a.paymentMethods.remove(it) }
        a.paymentMethods += method
        a.defaultMethods.replaceAll { _, id -> if (id == replaced?.id) method.id else id }
        a.defaultMethods[personaId] = method.id
        return account(a)
    }

    private fun card(details: JsonNode, a: Account): SavedMethod {
        val number = decryptCardField(details, "encrypted_number", "number")
        val month = decryptCardField(details, "encrypted_expiry_month", "expiryMonth").toIntOrNull()
        val year = decryptCardField(details, "encrypted_expiry_year", "expiryYear").toIntOrNull()
        val cvc = decryptCardField(details, "encrypted_security_code", "cvc")
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0').let { d -> if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d } }.sum()
        if (number.length !in 12..19 || number.any { !it.isDigit() } || luhn % 10 != 0 || cvc.length !in 3..4) {
            throw ApiException(400, "CreditCardInvalid", "The card details are not valid")
        }
        val today = LocalDate.now(city.zone)
        if (month == null || year == null || month !in 1..12 || year * 12 + month < today.year * 12 + today.monthValue) {
            throw ApiException(400, "CreditCardInvalid", "The card has expired")
        }
        val expiry = "%02d/%d".format(month, year)
        if (a.paymentMethods.any { it.lastFour == number.takeLast(4) && it.expiry == expiry }) {
            throw ApiException(400, "CreditCardInvalid", "This card is already saved")
        }
        // The brand comes from the first digit only, so Diners Club and JCB numbers, which also
        // start with 3, are named American Express, and a 2-series Mastercard is plain "Card";
        // card networks tell brands apart by longer prefixes.
        val name = when (number[0]) { '4' -> "Visa"; '5' -> "Mastercard"; '3' -> "American Express"; else -> "Card" }
        return SavedMethod("card-${ids.incrementAndGet()}", "CREDIT_CARD", name, number.takeLast(4), expiry)
    }

    /**
     * One field as the provider's client-side encryption writes it: "adyenan0_1_1$" + the AES key under RSA (PKCS#1)
     * + "$" + a 12-byte nonce and the AES-CCM ciphertext of {"<name>": ..., "generationtime": ...} with its 8-byte tag.
     * CCM's payload is AES-CTR from counter block 1, which is what is read here (the tag is not checked).
     */
    private fun decryptCardField(details: JsonNode, field: String, name: String): String = try {
        val parts = details.path(field).asText().removePrefix("adyenan0_1_1$").split('$')
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, cardKeys.private) }
        val aesKey = SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(parts[0])), "AES")
        val data = Base64.getDecoder().decode(parts[1])
        val counter = byteArrayOf(2) + data.copyOfRange(0, 12) + byteArrayOf(0, 0, 1)
        val aes = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(counter)) }
        val plain = aes.doFinal(data.copyOfRange(12, data.size - 8))
        mapper.readTree(plain).path(name).asText()
    } catch (e: Exception) {
        throw ApiException(400, "CreditCardInvalid", "The card could not be read")
    }

    private fun setDefaultPaymentMethod(b: JsonNode): Any {
        val a = rider(b)
        val personaId = persona(b, a)
        val id = b.path("payment_method_id").asText()
        if (a.paymentMethods.none { it.id == id }) throw ApiException(400, "TException", "Unknown payment method $id")
        a.defaultMethods[personaId] = id
        return account(a)
    }

    /** The profile named by `persona_id`, else the active one. */
    private fun persona(b: JsonNode, a: Account): Long {
        val node = b.path("persona_id")
        if (!node.canConvertToLong()) return a.activePersonaId
        return node.asLong().takeIf { it in a.personaIds } ?: throw ApiException(400, "TException", "Unknown profile")
    }

    private fun purchase(b: JsonNode): Any {
        val a = rider(b)
        cityId(b)
        val id = b.path("purchase_option_id").asInt(-1)
        val option = purchaseOptions.firstOrNull { it.id == id } ?: throw ApiException(400, "TException", "Unknown pass $id")
        if (activeSubscription(a) != null) throw ApiException(409, "DoubleBookingError", "You already have an active pass")
        useNonce(b, a)
        a.subscriptionOptionId = option.id
        a.subscriptionUntil = now() + option.termDays * 86_400L
        a.autoRenew = b.path("auto_renew").asBoolean(false)
        return mapOf(
            "account" to accountJson(a),
            "new_message" to mapOf(
                "header" to "Thank you",
                "title" to "Your ${option.type} pass is active",
                "subtitle" to "Paid ${money(option.cents)}; valid ${option.termDays} days",
            ),
        )
    }

    private fun autoRenew(b: JsonNode): Any {
        val a = rider(b)
        if (activeSubscription(a) == null) throw ApiException(400, "SubscriptionRequiredError", "You have no active pass")
        val on = b.path("auto_renew")
        if (!on.isBoolean) throw ApiException(400, "TException", "auto_renew must be true or false")
        a.autoRenew = on.asBoolean()
        return mapOf(
            "message" to if (a.autoRenew) "Your pass renews automatically" else "Your pass ends at the end of its term",
            "rider_account" to accountJson(a),
        )
    }

    private fun subscriptionDetails(b: JsonNode): Any {
        val a = rider(b)
        val id = b.path("subscription_id").asInt(-1)
        val option = purchaseOptions.firstOrNull { it.id == id } ?: throw ApiException(400, "TException", "Unknown pass $id")
        return mapOf(
            "subscription" to (activeSubscription(a)?.takeIf { a.subscriptionOptionId == id } ?: passJson(option)),
            "details" to "${option.termDays} days, ${money(option.cents)}" + (a.subscriptionUntil?.let { ", active until ${Instant.ofEpochSecond(it).atZone(city.zone).toLocalDate()}" } ?: ""),
        )
    }

    // ---- output ----

    private fun money(cents: Int) = "$" + "%d.%02d".format(cents / 100, cents % 100)

    private fun json(status: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json")
            .setBody(mapper.writeValueAsString(body))

    companion object {
        private const val BLOCK_METERS = 400.0
        private const val WALK_SPEED = 1.3
        private const val CITY_SPEED = 8.0
        private const val SHARED_DETOUR = 1.3
        private const val BASE_FARE_CENTS = 300
        private const val FARE_PER_KM_CENTS = 150
        private const val PRIVATE_FACTOR = 1.6
        private const val EXTRA_PASSENGER_SHARE = 0.5
        private const val MIN_RIDE_METERS = 300.0
        private const val MAX_PASSENGERS = 4
        private const val PROPOSAL_TTL_SECONDS = 120L
        private const val PARTNER_MIN_RIDE_METERS = 5_000.0
        private const val PARTNER = "TAXI"
        private const val PARTNER_LOGO_PATH = "/partner/logo.png"
        private const val TERMS_PATH = "/passes/terms"
        // the van-and-train offer's supplier
        private const val MULTI_LEG = "PUBLIC_TRANSPORT"
        private const val NEAR_STOP_METERS = 500.0
        private const val RAIL_FARE_CENTS = 250
        private const val RAIL_SPEED = 12.0
        private const val TRANSFER_SECONDS = 300L
        // The booking options' names by supplier; the partner's taxi is booked under its own option.
        private val OPTION_NAMES = mapOf("VIA" to "Shared", "VIA_PRIVATE" to "Private", PARTNER to "Taxi")
        private const val PICKUP_WINDOW_SECONDS = 900L
        private const val MIN_LEAD_SECONDS = 1800L
        private const val DAYS_AHEAD = 14
        private const val SERVICE_START_HOUR = 6
        private const val SERVICE_END_HOUR = 22
        private const val BEATS_PER_PHASE = 2
        private const val HEADWAY_SECONDS = 600L
        private val PHASES = listOf("SEARCHING_FOR_DRIVER", "ACCEPTED", "BOARDED", "FINISHED")
        private val DRIVERS = listOf("Alex", "Sam", "Jordan", "Casey", "Riley")
        private val TIP_PERCENTS = listOf(10, 15, 20)
    }
}
