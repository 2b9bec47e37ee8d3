// Stand-in for MapLibre's geometry types (org.maplibre.android.geometry), compiled in place of the real SDK.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double, var longitude: Double)

/** A box given by its edges. */
class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
