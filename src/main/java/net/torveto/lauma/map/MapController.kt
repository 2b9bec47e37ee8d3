package net.torveto.lauma.map

import android.graphics.Color
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.TileLayer
import net.torveto.lauma.domain.TrackPoint
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Turns what the map screen shows into the map's sources and layers (see Style.kt) and moves its
 * camera. What is handed over before the map is attached, or while a style loads, is kept and
 * drawn once the style is there; a new base layer means a new style, and the overlays are laid on
 * it again.
 */
class MapController(private val markers: MarkerFactory) {
    private var map: MapLibreMap? = null

    /** The loaded style being drawn on; null until one has loaded, and while a new one loads. */
    private var style: Style? = null

    /** Counts style requests, so that a style overtaken by a newer one is not drawn on. */
    private var styleRequests = 0

    private var layer: TileLayer? = null
    private var template: String? = null
    private var devices: List<Device> = emptyList()
    private var infra: List<InfraNode> = emptyList()
    private var track: List<TrackPoint> = emptyList()
    private var trackColour: String? = null
    private var me: LatLon? = null
    private var bottomInset = 0

    /** A target handed over before the map was attached; the camera goes there on attach. */
    private var pendingFollow: LatLon? = null

    fun attach(map: MapLibreMap) {
        this.map = map
        loadStyle()
        pad()
        pendingFollow?.let {
            pendingFollow = null
            follow(it)
        }
    }

    fun detach() {
        map = null
        style = null
    }

    fun setLayer(layer: TileLayer, tileUrlTemplate: String) {
        this.layer = layer
        template = tileUrlTemplate
        loadStyle()
    }

    fun setDevices(devices: List<Device>) {
        this.devices = devices
        style?.let(::drawDevices)
    }

    fun setInfra(infra: List<InfraNode>) {
        this.infra = infra
        style?.let(::drawInfra)
    }

    fun setTrack(track: List<TrackPoint>, colour: String?) {
        this.track = track
        trackColour = colour
        style?.let(::drawTrack)
    }

    fun setMyPosition(at: LatLon?) {
        me = at
        style?.let(::drawMe)
    }

    /** Keeps the camera's centre in the part of the map not covered at its bottom edge. */
    fun setBottomInset(px: Int) {
        bottomInset = px
        pad()
    }

    /** Centres on [target], zooming in to at least [FOLLOW_ZOOM]. */
    fun follow(target: LatLon) {
        val m = map ?: run {
            pendingFollow = target
            return
        }
        val zoom = m.cameraPosition.zoom.coerceAtLeast(FOLLOW_ZOOM)
        m.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(target.lat, target.lon), zoom))
    }

    private fun pad() {
        map?.moveCamera(CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, bottomInset.toDouble()))
    }

    private fun loadStyle() {
        val m = map ?: return
        val l = layer ?: return
        val t = template ?: return
        val request = ++styleRequests
        style = null
        m.setStyle(Style.Builder().fromJson(rasterStyle(l, t))) { loaded ->
            if (map !== m || request != styleRequests) return@setStyle
            addOverlays(loaded)
            style = loaded
        }
    }

    /** Sources and layers over the base, bottom to top: track, infrastructure, the phone, devices. */
    private fun addOverlays(s: Style) {
        listOf(SOURCE_TRACK, SOURCE_INFRA, SOURCE_ME, SOURCE_DEVICES).forEach {
            s.addSource(GeoJsonSource(it))
        }
        markers.course().let { (name, image) -> s.addImage(name, image) }
        s.addLayer(
            LineLayer(LAYER_TRACK, SOURCE_TRACK).withProperties(
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineJoin("round"),
            ),
        )
        s.addLayer(labelled(SymbolLayer(LAYER_INFRA, SOURCE_INFRA)))
        s.addLayer(
            CircleLayer(LAYER_ME_RING, SOURCE_ME).withProperties(
                PropertyFactory.circleRadius(14f),
                PropertyFactory.circleColor(ME_COLOUR),
                PropertyFactory.circleOpacity(0.25f),
            ),
        )
        s.addLayer(
            CircleLayer(LAYER_ME, SOURCE_ME).withProperties(
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleColor(ME_COLOUR),
                PropertyFactory.circleStrokeColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(2f),
            ),
        )
        // The course arrow sits under the device disc, on moving devices only.
        s.addLayer(
            SymbolLayer(LAYER_COURSE, SOURCE_DEVICES)
                .withFilter(Expression.eq(Expression.get(PROP_MOVING), true))
                .withProperties(
                    PropertyFactory.iconImage(markers.course().first),
                    PropertyFactory.iconRotate(Expression.get(PROP_COURSE)),
                    PropertyFactory.iconAllowOverlap(true),
                ),
        )
        s.addLayer(labelled(SymbolLayer(LAYER_DEVICES, SOURCE_DEVICES)))
        drawTrack(s)
        drawInfra(s)
        drawMe(s)
        drawDevices(s)
    }

    /** Each feature's own icon, with its name under it. */
    private fun labelled(layer: SymbolLayer) = layer.withProperties(
        PropertyFactory.iconImage(Expression.get(PROP_ICON)),
        PropertyFactory.iconAllowOverlap(true),
        PropertyFactory.textField(Expression.get(PROP_NAME)),
        PropertyFactory.textFont(arrayOf(FONT_STACK)),
        PropertyFactory.textSize(12f),
        PropertyFactory.textOffset(arrayOf(0f, 1.4f)),
        PropertyFactory.textAnchor("top"),
        PropertyFactory.textHaloColor(Color.WHITE),
        PropertyFactory.textHaloWidth(1.5f),
    )

    /** Devices without a position have no marker. */
    private fun drawDevices(s: Style) {
        val features = devices.mapNotNull { d ->
            val pos = d.position ?: return@mapNotNull null
            val (icon, image) = markers.device(d)
            s.addImage(icon, image)
            val course = pos.courseDeg
            point(pos.latLon).apply {
                addNumberProperty(PROP_NODE_ID, d.nodeId)
                addStringProperty(PROP_NAME, d.name)
                addStringProperty(PROP_ICON, icon)
                addNumberProperty(PROP_COURSE, course ?: 0.0)
                // An arrow needs a heading, and shows from walking pace up.
                addBooleanProperty(PROP_MOVING, course != null && (pos.speedKmh ?: 0.0) >= MOVING_KMH)
            }
        }
        s.source(SOURCE_DEVICES)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Nodes without a pin position have no marker. */
    private fun drawInfra(s: Style) {
        val features = infra.mapNotNull { n ->
            val at = n.latLon ?: return@mapNotNull null
            val (icon, image) = markers.infra(n)
            s.addImage(icon, image)
            point(at).apply {
                addNumberProperty(PROP_NODE_ID, n.nodeId)
                addStringProperty(PROP_NAME, n.name)
                addStringProperty(PROP_ICON, icon)
            }
        }
        s.source(SOURCE_INFRA)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** A line needs two points: a shorter track draws nothing. */
    private fun drawTrack(s: Style) {
        val line = track.takeIf { it.size >= 2 }?.let { points ->
            Feature.fromGeometry(LineString.fromLngLats(points.map { Point.fromLngLat(it.latLon.lon, it.latLon.lat) }))
        }
        s.getLayer(LAYER_TRACK)?.setProperties(PropertyFactory.lineColor(colourOf(trackColour)))
        s.source(SOURCE_TRACK)?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(line)))
    }

    private fun drawMe(s: Style) {
        s.source(SOURCE_ME)?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(me?.let(::point))))
    }

    private fun point(at: LatLon) = Feature.fromGeometry(Point.fromLngLat(at.lon, at.lat))

    private fun Style.source(id: String) = getSourceAs<GeoJsonSource>(id)

    private companion object {
        const val FOLLOW_ZOOM = 11.0
        const val MOVING_KMH = 1.0
        const val ME_COLOUR = 0xFF1E88E5.toInt()
    }
}
