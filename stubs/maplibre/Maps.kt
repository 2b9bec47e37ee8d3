// Stand-in for MapLibre's map, view and style (org.maplibre.android.maps), compiled in place of the real SDK
// whose renderer is native code no JVM loads: the map keeps its style, sources, layers, images, camera and
// listeners, projects with Web Mercator, and answers feature queries from the features it holds; the view
// hands the map out, takes the lifecycle calls, and turns a tap or a drag into a click or a pan.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var last: PointF? = null
    private var dragging = false

    /** The map is handed over from the main looper, as once it is ready; never after [onDestroy]. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { if (!destroyed) callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() {
        destroyed = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                last = PointF(event.x, event.y)
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val from = last ?: return true
                val dx = event.x - from.x
                val dy = event.y - from.y
                if (dragging || hypot(dx, dy) > slop) {
                    map.pan(dx, dy, starting = !dragging)
                    dragging = true
                    last = PointF(event.x, event.y)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) last?.let { map.click(it) }
                last = null
            }
        }
        return true
    }
}

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
    var isCompassEnabled = true
}

/** Web Mercator on 512-px tiles at the screen's density, centred on the camera inside its padding. */
class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    private fun worldPx() = 512.0 * 2.0.pow(map.cameraPosition.zoom) * view.resources.displayMetrics.density

    private fun worldX(lon: Double) = (lon + 180.0) / 360.0 * worldPx()

    private fun worldY(lat: Double): Double {
        val r = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
        return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * worldPx()
    }

    private fun centre(): PointF {
        val p = map.cameraPosition.padding ?: DoubleArray(4)
        return PointF(
            (p[0] + (view.width - p[0] - p[2]) / 2.0).toFloat(),
            (p[1] + (view.height - p[1] - p[3]) / 2.0).toFloat(),
        )
    }

    fun toScreenLocation(latLng: LatLng): PointF {
        val target = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val c = centre()
        return PointF(
            (c.x + worldX(latLng.longitude) - worldX(target.longitude)).toFloat(),
            (c.y + worldY(latLng.latitude) - worldY(target.latitude)).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val target = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val c = centre()
        val x = worldX(target.longitude) + point.x - c.x
        val y = worldY(target.latitude) + point.y - c.y
        val lat = atan(sinh(PI * (1.0 - 2.0 * y / worldPx()))) * 180.0 / PI
        return LatLng(lat, x / worldPx() * 360.0 - 180.0)
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val main = Handler(Looper.getMainLooper())
    private val moveListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private var requested: Style? = null

    val uiSettings = UiSettings()
    val projection = Projection(this, view)

    /** The style once it has loaded; null while none has, or a newer one is loading. */
    var style: Style? = null
        private set

    private var camera = CameraPosition.Builder().build()

    /** Setting it is a move the app makes, and is reported as one. */
    var cameraPosition: CameraPosition
        get() = camera
        set(value) {
            moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
            camera = value
        }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveListeners += listener
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
    }

    /** Moves at once: there are no frames to animate over. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** The style loads from the main looper, dropping the old one's sources, layers and images. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val next = Style(builder.json)
        requested = next
        style = null
        main.post {
            if (requested !== next) return@post
            style = next
            callback.onStyleLoaded(next)
        }
    }

    /** The features under [point] in [layerIds] (all layers when none), topmost first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        val reach = HIT_DP * view.resources.displayMetrics.density
        return s.layers().asReversed().filter { layerIds.isEmpty() || it.id in layerIds }.flatMap { layer ->
            val source = layer.sourceId?.let { s.getSourceAs<Source>(it) } as? GeoJsonSource ?: return@flatMap emptyList()
            source.features().asReversed().filter { f ->
                layer.filter?.eval(f) != false && f.geometry()?.let { distance(it, point) <= reach } == true
            }
        }
    }

    private fun distance(geometry: Geometry, point: PointF): Double = when (geometry) {
        is Point -> screen(geometry).let { hypot((it.x - point.x).toDouble(), (it.y - point.y).toDouble()) }
        is LineString -> geometry.coordinates().map(::screen).zipWithNext { a, b -> toSegment(point, a, b) }
            .minOrNull() ?: Double.MAX_VALUE
    }

    private fun screen(p: Point) = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))

    private fun toSegment(p: PointF, a: PointF, b: PointF): Double {
        val dx = (b.x - a.x).toDouble()
        val dy = (b.y - a.y).toDouble()
        val len = dx * dx + dy * dy
        val t = if (len == 0.0) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0.0, 1.0)
        return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
    }

    /** A tap: the click listeners in turn, until one takes it. */
    internal fun click(at: PointF) {
        val point = projection.fromScreenLocation(at)
        clickListeners.toList().firstOrNull { it.onMapClick(point) }
    }

    /** A drag by (dx, dy) screen px: the map follows the finger. */
    internal fun pan(dx: Float, dy: Float, starting: Boolean) {
        if (starting) moveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE)
        val c = projection.toScreenLocation(camera.target ?: LatLng(0.0, 0.0))
        camera = CameraPosition.Builder(camera).target(projection.fromScreenLocation(PointF(c.x - dx, c.y - dy))).build()
    }

    private fun moveStarted(reason: Int) = moveListeners.toList().forEach { it.onCameraMoveStarted(reason) }

    private companion object {
        /** How far from a feature, in dp, a point still touches it. */
        const val HIT_DP = 16f
    }
}

/** A style: the sources and layers its JSON names, then those added, with its images. */
class Style internal constructor(val json: String) {
    class Builder {
        internal var json = "{}"
            private set

        fun fromJson(styleJson: String) = apply { json = styleJson }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sources = LinkedHashMap<String, Source>()
    /** Bottom to top. */
    private val layers = mutableListOf<Layer>()
    private val images = HashMap<String, Bitmap>()

    init {
        val spec = JSONObject(json)
        spec.optJSONObject("sources")?.keys()?.forEach { addSource(Source(it)) }
        val list = spec.optJSONArray("layers")
        for (i in 0 until (list?.length() ?: 0)) {
            val l = list!!.getJSONObject(i)
            addLayer(Layer(l.getString("id"), l.optString("source").ifEmpty { null }))
        }
    }

    fun addSource(source: Source) {
        check(sources.putIfAbsent(source.id, source) == null) { "source ${source.id} already exists" }
    }

    fun addLayer(layer: Layer) {
        check(layers.none { it.id == layer.id }) { "layer ${layer.id} already exists" }
        layers += layer
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    internal fun layers(): List<Layer> = layers
}
