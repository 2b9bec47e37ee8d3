/*
 * Runs MapController on a real MapView under Robolectric. Every input reaches the controller
 * before any map exists. attach then receives the MapLibreMap from getMapAsync and must draw what
 * was queued, and idling the main looper lets that callback and the style load run.
 * queryRenderedFeatures at each point's screen location checks which layer draws what. A second
 * setLayer checks that switching base tiles keeps devices and the phone, while an empty track
 * clears the line.
 */
package net.torveto.lauma.map

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.Position
import net.torveto.lauma.domain.TileLayer
import net.torveto.lauma.domain.TrackPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapControllerTest {
    /**
     * Only position, speed and course vary; the position is null when at is null, as for the third
     * device.
     */
    private fun device(id: Long, name: String, at: LatLon?, kmh: Double? = null, course: Double? = null) = Device(
        nodeId = id, hex = null, name = name, kind = DeviceKind.DOG, colour = "#c0392b", adopted = true,
        channel = null, isLauma = true, lastSeen = null, hops = null,
        position = at?.let { Position(it, null, 0, 0, kmh, course, null, false, null, null) },
        battery = null, lossPercent = null, config = null,
    )

    @Test
    fun drawsDevicesTrackAndPhoneAndKeepsThemAcrossALayerSwitch() {
        val running = LatLon(66.50, 25.70)
        val resting = LatLon(66.52, 25.76)
        val me = LatLon(66.49, 25.72)
        val controller = MapController(MarkerFactory(1f))
        // All of it arrives before the map is ready, as LaumaMap's effects may.
        controller.setLayer(TileLayer("topo", "Topo", 16, "(c)"), "https://tiles.test/topo/{z}/{x}/{y}.png")
        controller.setDevices(
            listOf(device(1, "Musti", running, 12.0, 90.0), device(2, "Rekku", resting, 0.0, 10.0), device(3, "Halli", null)),
        )
        controller.setTrack(listOf(TrackPoint(LatLon(66.48, 25.60), 0, null), TrackPoint(LatLon(66.48, 25.64), 60, null)), "#00ff00")
        controller.setMyPosition(me)
        controller.follow(running)
        var ready: MapLibreMap? = null
        MapView(ApplicationProvider.getApplicationContext()).getMapAsync {
            ready = it
            controller.attach(it)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val map = ready!!
        // Looks up the features in one layer at a point's screen location, for every drawing check
        // below.
        fun at(p: LatLon, layer: String) =
            map.queryRenderedFeatures(map.projection.toScreenLocation(LatLng(p.lat, p.lon)), layer)

        // follow left the camera on the followed device once the map attached.
        assertEquals(LatLng(66.50, 25.70), map.cameraPosition.target)
        val musti = at(running, LAYER_DEVICES).single()
        assertEquals(1L, musti.getNumberProperty(PROP_NODE_ID)!!.toLong())
        assertEquals("Musti", musti.getStringProperty(PROP_NAME))
        assertTrue(musti.getStringProperty(PROP_ICON)!!.isNotEmpty())
        assertEquals(90.0, musti.getNumberProperty(PROP_COURSE)!!.toDouble(), 0.0)
        // 12 km/h counts as moving, while 0 does not.
        assertEquals(true, musti.getBooleanProperty(PROP_MOVING))
        assertEquals(false, at(resting, LAYER_DEVICES).single().getBooleanProperty(PROP_MOVING))
        // Only a moving device gets its course arrow.
        assertEquals(1, at(running, LAYER_COURSE).size)
        assertEquals(0, at(resting, LAYER_COURSE).size)
        // This point lies halfway between the two track points, on the line.
        assertEquals(1, at(LatLon(66.48, 25.62), LAYER_TRACK).size)
        assertEquals(1, at(me, LAYER_ME).size)

        val ortho = "https://tiles.test/ortho/{z}/{x}/{y}.jpg"
        controller.setLayer(TileLayer("ortho", "Ortho", 18, "(c)"), ortho)
        controller.setTrack(emptyList(), null)
        shadowOf(Looper.getMainLooper()).idle()
        // The base tile source in the style JSON now points at the ortho template.
        val base = JSONObject(map.style!!.json).getJSONObject("sources").getJSONObject(SOURCE_BASE)
        assertEquals(ortho, base.getJSONArray("tiles").getString(0))
        assertEquals(1L, at(running, LAYER_DEVICES).single().getNumberProperty(PROP_NODE_ID)!!.toLong())
        assertEquals(1, at(me, LAYER_ME).size)
        // The empty track leaves nothing where the old line was.
        assertEquals(0, at(LatLon(66.48, 25.62), LAYER_TRACK).size)
    }
}
