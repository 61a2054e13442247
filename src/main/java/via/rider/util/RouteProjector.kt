package via.rider.util

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import io.reactivex.Single
import via.rider.frontend.entity.ride.RoutePoint
import via.rider.model.LocationBearing

/**
 * Places the van on its route: the point of the route nearest to the van's location, and the
 * part of the route still ahead of it.
 */
class RouteProjector(
    private val bearing: LocationBearing,
    private val matchBearing: Boolean,
    private val routePoints: List<RoutePoint>,
) {

    /**
     * [segmentIndex] is the route segment the van is on (from point segmentIndex to the next).
     */
    data class Result(
        val projectedLocation: LatLng,
        val segmentIndex: Int,
        val distanceFromRoute: Double,
        val remainingRoute: List<LatLng>,
    )

    /**
     * Computed on subscription. With [matchBearing], segments heading more than 90 degrees away
     * from the van's bearing are skipped when another segment fits.
     */
    fun project(): Single<Result> = Single.fromCallable { compute() }

    private fun compute(): Result {
        val points = routePoints.mapNotNull { it.latLng?.googleStyleLatLng }
        val location = bearing.location
        if (points.size < 2) {
            val only = points.firstOrNull() ?: location
            return Result(only, 0, SphericalUtil.computeDistanceBetween(location, only), points)
        }
        val candidates = (0 until points.size - 1).filter { index ->
            !matchBearing || headingDifference(SphericalUtil.computeHeading(points[index], points[index + 1]), bearing.bearing.toDouble()) <= 90.0
        }.ifEmpty { (0 until points.size - 1).toList() }
        var best: Result? = null
        for (index in candidates) {
            val projected = nearestOnSegment(location, points[index], points[index + 1])
            val distance = SphericalUtil.computeDistanceBetween(location, projected)
            if (best == null || distance < best.distanceFromRoute) {
                best = Result(projected, index, distance, listOf(projected) + points.subList(index + 1, points.size))
            }
        }
        return best!!
    }

    /**
     * The point of segment a-b nearest to p, on a local flat projection (fine for short segments).
     */
    private fun nearestOnSegment(p: LatLng, a: LatLng, b: LatLng): LatLng {
        val cosLat = Math.cos(Math.toRadians(p.latitude))
        val ax = a.longitude * cosLat
        val bx = b.longitude * cosLat
        val px = p.longitude * cosLat
        val dx = bx - ax
        val dy = b.latitude - a.latitude
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared == 0.0) return a
        val t = (((px - ax) * dx + (p.latitude - a.latitude) * dy) / lengthSquared).coerceIn(0.0, 1.0)
        return SphericalUtil.interpolate(a, b, t)
    }

    private fun headingDifference(first: Double, second: Double): Double {
        val difference = Math.abs(first - second) % 360.0
        return if (difference > 180.0) 360.0 - difference else difference
    }
}
