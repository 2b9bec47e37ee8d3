/*
 * Exercises the map screen through MainActivity: the device list and its track, following a
 * device, the location permission and follow-me, the choice of base layer, and a dead cloud on
 * pull-to-refresh. LoggedIn, with no extra setup, is the outer rule, so the server runs and the
 * session is logged in before the activity starts. Map state is read through ui.map(), which finds
 * the MapView in the activity window, and camera centres are compared within 1e-4 degrees on each
 * axis.
 */
package net.torveto.lauma.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import net.torveto.lauma.LaumaApplication
import net.torveto.lauma.MainActivity
import net.torveto.lauma.R
import net.torveto.lauma.TestLaumaApplication.Companion.HERE_LAT
import net.torveto.lauma.TestLaumaApplication.Companion.HERE_LON
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.map.LAYER_TRACK
import net.torveto.lauma.map.SOURCE_BASE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The map screen's jobs through the real activity, logged in to the cloud service's stand-in before
 * the start (a saved token and server), with TestLaumaApplication's GPS fix.
 */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    private val app get() = ApplicationProvider.getApplicationContext<LaumaApplication>()
    private val host = LoggedIn()
    /**
     * A getter because host.cloud is lateinit until LoggedIn.before() runs.
     */
    private val cloud get() = host.cloud
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(ui)

    private fun t(id: Int, vararg args: Any) = ui.activity.getString(id, *args)

    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = ui.waitUntil(WAIT_MS) { shows(text) }

    /**
     * The camera target is unwrapped with !!, so this fails if the map has no target yet.
     */
    private fun MapLibreMap.centre() = cameraPosition.target!!.let { LatLon(it.latitude, it.longitude) }

    /**
     * The tolerance applies to each axis separately, not to a distance. In latitude, 1e-4 degrees
     * is about 11 m.
     */
    private fun near(a: LatLon, b: LatLon) = Math.abs(a.lat - b.lat) < 1e-4 && Math.abs(a.lon - b.lon) < 1e-4

    /**
     * ui.map() is called again on each poll, so the current camera is read every time.
     */
    private fun awaitCentre(at: LatLon) = ui.waitUntil(WAIT_MS) { near(ui.map().centre(), at) }

    @Test
    fun devicesListedSelectionDrawsTheTrackAndFollows() {
        // The device row appearing marks the cloud's list as loaded.
        await("Musti")
        // Name and battery in the list; mesh status and link mode on top.
        assertTrue(ui.onAllNodesWithText("78 %", substring = true).fetchSemanticsNodes().isNotEmpty())
        assertTrue(shows(t(R.string.link_cloud_only)))
        // The mesh status is filled in later than the list, so it is polled rather than asserted
        // once.
        ui.waitUntil(WAIT_MS) { ui.onAllNodesWithText("Mesh ", substring = true).fetchSemanticsNodes().isNotEmpty() }

        ui.onNodeWithText("Musti").performClick()
        val trackPoint = LatLng(66.5122, 25.7460)
        ui.waitUntil(WAIT_MS) {
            val map = ui.map()
            // Polls until the track layer has a rendered feature at the screen point of a track
            // coordinate.
            map.queryRenderedFeatures(map.projection.toScreenLocation(trackPoint), LAYER_TRACK).isNotEmpty()
        }
        ui.onNodeWithText(t(R.string.dev_follow)).performClick()
        awaitCentre(LatLon(66.5163, 25.7588))
    }

    @Test
    fun locateAsksForThePermissionThenCentresAndFollowsMe() {
        await("Musti")
        ui.onNodeWithContentDescription(t(R.string.map_locate)).performClick()
        await(t(R.string.map_location_needed))
        // Exactly one permission must have been requested, and it must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(ui.activity).lastRequestedPermission.requestedPermissions.single())

        // Robolectric only records the request, so the permission is granted on the shadow and the
        // grant button is tapped to make the screen check again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ui.onNodeWithText(t(R.string.map_location_grant)).performClick()
        awaitCentre(LatLon(HERE_LAT, HERE_LON))
        assertFalse(shows(t(R.string.map_location_needed)))

        // Following me, the camera goes where the phone goes.
        ui.onNodeWithContentDescription(t(R.string.map_follow_me)).performClick()
        // The fix is stamped with the current time and moves the phone to a new point, which the
        // camera must then follow.
        val moved = Location(LocationManager.GPS_PROVIDER).apply { latitude = 66.51; longitude = 25.74; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(moved)
        awaitCentre(LatLon(66.51, 25.74))
    }

    @Test
    fun chosenLayerIsDrawnAndKept() {
        await("Musti")
        ui.onNodeWithContentDescription(t(R.string.map_layers)).performClick()
        ui.onNodeWithText("Aerial").performClick()
        // Reads the first tile URL of the base source from the style's JSON. The result is null
        // while no style is loaded.
        fun base() = ui.map().style?.json?.let { JSONObject(it).getJSONObject("sources").getJSONObject(SOURCE_BASE).getJSONArray("tiles").getString(0) }
        // Waits until the base source uses the client's template for the aerial layer.
        ui.waitUntil(WAIT_MS) { base() == app.client.tileTemplate("aerial") }
        // The choice must also be stored in the session.
        assertEquals("aerial", app.session.layerId)
    }

    @Test
    fun aDeadCloudOnPullLeavesTheListAndWarns() {
        await("Musti")
        // With the server closed, a 600 px downward swipe from the row's centre starts a refresh
        // that cannot reach it.
        cloud.close()
        ui.onNodeWithText("Musti").performTouchInput { swipeDown(centerY, centerY + 600f) }
        await(t(R.string.link_none))
        // The warning shows while the list keeps its last rows.
        assertTrue(shows(t(R.string.map_stale)))
        assertTrue(shows("Musti"))
    }

    private companion object {
        const val WAIT_MS = 20_000L
    }
}
