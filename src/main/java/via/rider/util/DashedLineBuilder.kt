package via.rider.util

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

/**
 * Splits the way between two points into dashes, each dash a short polyline of its own.
 */
object DashedLineBuilder {
    private const val DASH_COUNT = 20
    private const val CURVE_POINTS = 100
    private const val POINTS_PER_CURVE_DASH = 3

    /**
     * Bend of the curve: the control point is set off the middle by this share of the distance.
     */
    private const val CURVE_BEND = 0.2

    class DashedLine(val dashedLines: List<List<LatLng>>)

    class Curve(val lines: List<List<LatLng>>)

    /**
     * A straight dashed line: [DASH_COUNT] dashes with equal gaps between them. With
     * [startWithGap] the first stretch is a gap instead of a dash.
     */
    @JvmStatic
    fun build(from: LatLng, to: LatLng, startWithGap: Boolean): DashedLine {
        val pieces = DASH_COUNT * 2
        val dashes = ArrayList<List<LatLng>>(DASH_COUNT)
        val first = if (startWithGap) 1 else 0
        for (piece in first until pieces step 2) {
            val start = SphericalUtil.interpolate(from, to, piece.toDouble() / pieces)
            val end = SphericalUtil.interpolate(from, to, (piece + 1).toDouble() / pieces)
            dashes.add(listOf(start, end))
        }
        return DashedLine(dashes)
    }

    /**
     * A curved dashed line bending to the left of the way from [from] to [to] ([bendRight] bends
     * it to the right). Null when either point is missing.
     */
    @JvmStatic
    fun buildCurve(from: LatLng?, to: LatLng?, bendRight: Boolean): Curve? {
        if (from == null || to == null) return null
        val distance = SphericalUtil.computeDistanceBetween(from, to)
        val heading = SphericalUtil.computeHeading(from, to)
        val middle = SphericalUtil.interpolate(from, to, 0.5)
        val control = SphericalUtil.computeOffset(middle, distance * CURVE_BEND, heading + if (bendRight) 90.0 else -90.0)
        val points = (0..CURVE_POINTS).map { step ->
            val t = step.toDouble() / CURVE_POINTS
            // A quadratic Bezier curve through the control point.
            val a = (1 - t) * (1 - t)
            val b = 2 * (1 - t) * t
            val c = t * t
            LatLng(
                a * from.latitude + b * control.latitude + c * to.latitude,
                a * from.longitude + b * control.longitude + c * to.longitude,
            )
        }
        val lines = points.windowed(POINTS_PER_CURVE_DASH, POINTS_PER_CURVE_DASH * 2, partialWindows = true)
            .filter { it.size > 1 }
        return Curve(lines)
    }
}
