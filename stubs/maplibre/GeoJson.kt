// Stand-in for MapLibre's GeoJSON types (org.maplibre.geojson), compiled in place of the real SDK:
// points, lines and features with their properties, held as plain values.
package org.maplibre.geojson

sealed interface Geometry

class Point private constructor(private val lon: Double, private val lat: Double) : Geometry {
    fun longitude() = lon
    fun latitude() = lat

    companion object {
        @JvmStatic
        fun fromLngLat(longitude: Double, latitude: Double) = Point(longitude, latitude)
    }
}

class LineString private constructor(private val points: List<Point>) : Geometry {
    fun coordinates() = points

    companion object {
        @JvmStatic
        fun fromLngLats(points: List<Point>) = LineString(points.toList())
    }
}

class Feature private constructor(private val shape: Geometry?) {
    private val properties = LinkedHashMap<String, Any>()

    fun geometry() = shape

    fun addStringProperty(key: String, value: String) { properties[key] = value }
    fun addNumberProperty(key: String, value: Number) { properties[key] = value }
    fun addBooleanProperty(key: String, value: Boolean) { properties[key] = value }

    /**
     * A property of another kind gives null in this stub, whereas the real Feature converts it
     * through Gson, so getStringProperty on a number gives its text.
     */
    fun getStringProperty(key: String) = properties[key] as? String
    fun getNumberProperty(key: String) = properties[key] as? Number
    fun getBooleanProperty(key: String) = properties[key] as? Boolean

    /** The property under [key], whatever its kind; what expressions read. */
    internal fun property(key: String): Any? = properties[key]

    companion object {
        @JvmStatic
        fun fromGeometry(geometry: Geometry?) = Feature(geometry)
    }
}

class FeatureCollection private constructor(private val list: List<Feature>) {
    fun features(): List<Feature> = list

    companion object {
        @JvmStatic
        fun fromFeatures(features: List<Feature>) = FeatureCollection(features.toList())
    }
}
