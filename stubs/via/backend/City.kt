// Part of the backend stand-in (see RiderBackend.kt): the geometry and the one city it serves, in place of the
// rider backend's city, service-area and place data.
package via.backend

import java.time.ZoneId
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A point in degrees. */
internal data class Point(val lat: Double, val lng: Double) {
    fun json() = mapOf("lat" to lat, "lng" to lng)

    fun distanceMeters(other: Point): Double {
        val dLat = Math.toRadians(other.lat - lat)
        val dLng = Math.toRadians(other.lng - lng)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLng / 2).let { it * it }
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
    }

    fun bearingTo(other: Point): Double {
        val y = sin(Math.toRadians(other.lng - lng)) * cos(Math.toRadians(other.lat))
        val x = cos(Math.toRadians(lat)) * sin(Math.toRadians(other.lat)) -
            sin(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * cos(Math.toRadians(other.lng - lng))
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** The point [meters] away towards [bearing] degrees. */
    fun offset(meters: Double, bearing: Double): Point {
        val d = meters / EARTH_RADIUS_METERS
        val b = Math.toRadians(bearing)
        val lat1 = Math.toRadians(lat)
        val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(b))
        val lng2 = Math.toRadians(lng) + atan2(sin(b) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2))
        return Point(Math.toDegrees(lat2), Math.toDegrees(lng2))
    }

    fun towards(other: Point, fraction: Double) =
        Point(lat + (other.lat - lat) * fraction, lng + (other.lng - lng) * fraction)

    companion object {
        const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}

internal class Polygon(val id: Int, val label: String, val points: List<Point>, val isAirport: Boolean) {
    /** Ray casting over the ring. */
    fun contains(p: Point): Boolean {
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            if ((a.lat > p.lat) != (b.lat > p.lat) &&
                p.lng < (b.lng - a.lng) * (p.lat - a.lat) / (b.lat - a.lat) + a.lng
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    companion object {
        /** A regular [corners]-gon of [radiusMeters] around [centre]. */
        fun around(id: Int, label: String, centre: Point, radiusMeters: Double, corners: Int, isAirport: Boolean) =
            Polygon(id, label, (0 until corners).map { centre.offset(radiusMeters, 360.0 * it / corners) }, isAirport)
    }
}

internal class Poi(val id: String, val typeId: String, val name: String, val point: Point, val lines: List<String>)

/** The one city this backend serves, with its area, fares, streets, places and transit line. */
internal class City(
    val id: Long,
    val name: String,
    val zone: ZoneId,
    val currency: String,
    val centre: Point,
    val polygons: List<Polygon>,
    val streets: List<String>,
    val pois: List<Poi>,
    val helpCenterHost: String,
    val chatAccountKey: String,
) {
    fun polygonAt(p: Point): Polygon? = polygons.firstOrNull { it.contains(p) }

    companion object {
        private val CENTRE = Point(38.6270, -90.1994)
        private val AIRPORT = Point(38.7487, -90.3700)

        /**
         * The city's geometry is invented here: the service areas are regular 16- and 8-cornered
         * polygons around two fixed points, and the streets are a bare list of names. A rider
         * backend serves the city's drawn service areas and a real street map instead.
         */
        val SAINT_LOUIS = City(
            id = 3,
            name = "St. Louis",
            zone = ZoneId.of("America/Chicago"),
            currency = "USD",
            centre = CENTRE,
            polygons = listOf(
                Polygon.around(1, "St. Louis", CENTRE, 9_000.0, 16, isAirport = false),
                Polygon.around(2, "Lambert Airport", AIRPORT, 2_500.0, 8, isAirport = true),
            ),
            streets = listOf(
                "Market St", "Chestnut St", "Pine St", "Olive St", "Locust St", "Washington Ave", "Lucas Ave",
                "Delmar Blvd", "Cass Ave", "Natural Bridge Ave", "Clark Ave", "Spruce St", "Chouteau Ave",
                "Park Ave", "Lafayette Ave", "Russell Blvd", "Arsenal St", "Gravois Ave", "Chippewa St",
            ),
            pois = listOf(
                Poi("poi-arch", "landmark", "Gateway Arch", Point(38.6247, -90.1848), emptyList()),
                Poi("poi-union", "transit_hub", "Union Station", Point(38.6290, -90.2079), listOf("red", "blue")),
                Poi("poi-stadium", "transit_hub", "Stadium", Point(38.6226, -90.1928), listOf("red", "blue")),
                Poi("poi-cwe", "transit_hub", "Central West End", Point(38.6352, -90.2618), listOf("red", "blue")),
                Poi("poi-forest", "park", "Forest Park", Point(38.6368, -90.2855), emptyList()),
                Poi("poi-slu", "campus", "Saint Louis University", Point(38.6365, -90.2339), emptyList()),
                Poi("poi-airport", "transit_hub", "Lambert Airport Terminal 1", Point(38.7425, -90.3656), listOf("red")),
            ),
            helpCenterHost = "stlouis.help.ridewithvia.example",
            chatAccountKey = "stlouis-sunshine-integration",
        )
    }
}
