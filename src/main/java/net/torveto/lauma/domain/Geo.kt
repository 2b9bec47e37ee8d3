package net.torveto.lauma.domain

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle maths: pure functions of (lat,lon), with no map or SDK dependency. */
private const val DEG = kotlin.math.PI / 180.0

/** Earth radius, metres. */
const val EARTH_RADIUS_M = 6_371_000.0

/** Great-circle distance in metres between two points (haversine). */
fun distanceM(a: LatLon, b: LatLon): Double {
    val dLat = (b.lat - a.lat) * DEG
    val dLon = (b.lon - a.lon) * DEG
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(a.lat * DEG) * cos(b.lat * DEG) * sin(dLon / 2) * sin(dLon / 2)
    // Rounding can push h just above 1 for near-antipodal points, and asin of anything over 1 is
    // NaN.
    return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceAtMost(1.0)))
}

/** Initial bearing a→b in degrees, 0..360 (0 = north). */
fun bearingDeg(a: LatLon, b: LatLon): Double {
    val dLon = (b.lon - a.lon) * DEG
    val y = sin(dLon) * cos(b.lat * DEG)
    val x = cos(a.lat * DEG) * sin(b.lat * DEG) - sin(a.lat * DEG) * cos(b.lat * DEG) * cos(dLon)
    // atan2 returns -180..180 degrees; adding 360 then taking the remainder maps into [0, 360),
    // e.g. -90 becomes 270.
    return ((atan2(y, x) / DEG) + 360.0) % 360.0
}

/** Round a bearing to the nearest of the 8 cardinal/intercardinal points. */
fun compassPoint(bearing: Double): CompassPoint =
    CompassPoint.entries[(((bearing / 45.0).roundToInt() % 8) + 8) % 8]

/** Distance + bearing from [me] to [target]. */
fun relativeTo(me: LatLon, target: LatLon): Relative =
    Relative(
        distanceM = distanceM(me, target),
        bearingDeg = bearingDeg(me, target),
    )

/** Bounding box `(sw, ne)` over [points], padded so a lone point still fits —
 *  or null for an empty list. */
fun boundsOf(points: List<LatLon>): Pair<LatLon, LatLon>? {
    if (points.isEmpty()) return null
    var minLat = points[0].lat
    var maxLat = points[0].lat
    var minLon = points[0].lon
    var maxLon = points[0].lon
    for (p in points) {
        if (p.lat < minLat) minLat = p.lat
        if (p.lat > maxLat) maxLat = p.lat
        if (p.lon < minLon) minLon = p.lon
        if (p.lon > maxLon) maxLon = p.lon
    }
    // A lone point is a degenerate zero-area box; pad it so the fit has size.
    if (abs(maxLat - minLat) < 1e-5 && abs(maxLon - minLon) < 1e-5) {
        // Around the point this gives a box 0.004° of latitude tall and 0.008° of longitude wide.
        return LatLon(minLat - 0.002, minLon - 0.004) to LatLon(maxLat + 0.002, maxLon + 0.004)
    }
    return LatLon(minLat, minLon) to LatLon(maxLat, maxLon)
}
