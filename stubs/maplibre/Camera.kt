// Stand-in for MapLibre's camera types (org.maplibre.android.camera), compiled in place of the real SDK:
// a camera is a target, a zoom and the padding that moves the visible centre.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class CameraPosition internal constructor(
    val target: LatLng?,
    val zoom: Double,
    /** Left, top, right, bottom, in screen px. */
    val padding: DoubleArray?,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var padding: DoubleArray? = null

        constructor(from: CameraPosition) : this() {
            target = from.target
            zoom = from.zoom
            padding = from.padding
        }

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun padding(padding: DoubleArray?) = apply { this.padding = padding }
        fun build() = CameraPosition(target, zoom, padding)
    }
}

/** A change of camera, worked out against the map's present one. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).build() }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).zoom(zoom).build() }

    @JvmStatic
    fun paddingTo(left: Double, top: Double, right: Double, bottom: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).padding(doubleArrayOf(left, top, right, bottom)).build() }
}
