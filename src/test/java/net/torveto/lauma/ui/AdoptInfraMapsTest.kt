/*
 * Drives three jobs from the map screen's menu through MainActivity under Robolectric: adopting a
 * tracker by scanned or typed code, listing, adding and removing infrastructure and drawing it on
 * the map, and managing offline maps. The LoggedIn rule wraps the activity rule, so the cloud
 * server runs and the session is logged in before the activity starts. Its setup clears
 * CameraStandIn.label, declares a camera and grants camera and fine location. Helpers wrap the
 * Compose rule, and every step polls for visible text for up to WAIT_MS instead of sleeping.
 */
package net.torveto.lauma.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.LaumaApplication
import net.torveto.lauma.MainActivity
import net.torveto.lauma.R
import net.torveto.lauma.TestLaumaApplication.Companion.HERE_LAT
import net.torveto.lauma.TestLaumaApplication.Companion.HERE_LON
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.map.cellOf
import net.torveto.lauma.map.LAYER_INFRA
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.camera.CameraStandIn

/**
 * Jobs 9, 10 and 15 from the map screen's menu, logged in to the cloud service's stand-in, with a back
 * camera (the camera stand-in films CameraStandIn.label) and TestLaumaApplication's GPS fix.
 */
@RunWith(RobolectricTestRunner::class)
class AdoptInfraMapsTest {
    /**
     * A getter, so the application context is looked up at each use, including inside the setup
     * lambda that runs in LoggedIn.before().
     */
    private val app get() = ApplicationProvider.getApplicationContext<LaumaApplication>()
    /**
     * Runs after login and before the activity launches, so the camera feature and both
     * permissions already hold when the screen first asks for them. The empty label leaves the
     * scanner with nothing to read until a test sets one.
     */
    private val host = LoggedIn {
        CameraStandIn.label = ""
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }
    /**
     * A getter because host.cloud is lateinit and set only in before(). Reading it while the test
     * class is being built would throw.
     */
    private val cloud get() = host.cloud
    private val ui = createAndroidComposeRule<MainActivity>()

    /**
     * host is the outer rule. Its before() therefore runs before the activity launches, and its
     * after(), which closes the server, runs after the activity is torn down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(ui)

    private fun t(id: Int, vararg args: Any) = ui.activity.getString(id, *args)

    /**
     * Counts matching nodes instead of asserting, so it returns false on no match rather than
     * failing. Used both for polling and for plain checks.
     */
    private fun shows(text: String, substring: Boolean = false) = ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, substring: Boolean = false) = ui.waitUntil(WAIT_MS) { shows(text, substring) }

    /**
     * Waits for the menu button first, because after login the map screen may not be composed yet.
     * It then opens the menu and picks the item by its string id.
     */
    private fun menu(item: Int) {
        ui.waitUntil(WAIT_MS) { ui.onAllNodesWithContentDescription(t(R.string.map_menu)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription(t(R.string.map_menu)).performClick()
        ui.onNodeWithText(t(item)).performClick()
    }

    /** The sheet's scrim merges the panel's nodes, so they are found unmerged to be scrolled into the panel's view. */
    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    private fun tap(text: Int) = tap(ui.onNodeWithText(t(text), useUnmergedTree = true))

    /**
     * The label is set before the tap, so the camera frames already carry it when the scanner
     * starts.
     */
    private fun scan(label: String) {
        CameraStandIn.label = label
        tap(ui.onNodeWithContentDescription(t(R.string.act_scan), useUnmergedTree = true))
    }

    /**
     * The wait ends only when the expected text and the button's own label are both on screen, so
     * a following submit can find the button again.
     */
    private fun submit(button: Int, then: String) {
        tap(button)
        ui.waitUntil(WAIT_MS) { shows(then) && shows(t(button)) }
    }

    @Test
    fun adoptByScannedCodeThenEachRefusal() {
        menu(R.string.adopt_h)
        await(t(R.string.adopt_code))
        // A label that is not a tracker code must be refused with scan_not_tracker.
        scan("!5e6f7081")
        await(t(R.string.scan_not_tracker))
        // The label changes while the scanner stays open. The next frames carry the code, which
        // the form shows upper-cased in groups of four joined by hyphens.
        CameraStandIn.label = "7k3m9qxa2b4cd5e6"
        await("7K3M-9QXA-2B4C-D5E6")
        ui.onNodeWithText(t(R.string.adopt_name)).performTextInput("Rekku")
        tap(R.string.adopt_submit)
        await(t(R.string.adopt_ok, "Rekku", "Lauma"))
        tap(R.string.act_ok)

        // The code is spent now: five refusals, then the server's limit.
        menu(R.string.adopt_h)
        await(t(R.string.adopt_code))
        // This time the same code is typed by hand instead of scanned.
        ui.onNodeWithText(t(R.string.adopt_code)).performTextInput("7K3M-9QXA-2B4C-D5E6")
        repeat(5) { submit(R.string.adopt_submit, t(R.string.adopt_rejected)) }
        submit(R.string.adopt_submit, t(R.string.err_rate_limited))

        // A failing server, then none.
        val port = cloud.port
        cloud.close()
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            // Every path answers 503. A length of -1 tells HttpServer the response has no body.
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        submit(R.string.adopt_submit, t(R.string.err_server))
        // stop(0) stops the server at once, leaving nothing listening on the port, so the next
        // submit cannot connect and must report err_offline.
        failing.stop(0)
        submit(R.string.adopt_submit, t(R.string.err_offline))
    }

    @Test
    fun infraListedAddedByScanRemovedAndShownOnTheMap() {
        menu(R.string.infra_h)
        // The list comes from the server's seeded data. One name is awaited, then the other entry
        // and both status strings are checked at once.
        await("Joki gateway")
        assertTrue(shows("Tunturi relay") && shows(t(R.string.infra_st_online)) && shows(t(R.string.infra_st_offline)))
        // A tracker code scanned on this screen must be refused with scan_not_infra.
        scan("7k3m9qxa2b4cd5e6")
        await(t(R.string.scan_not_infra))
        // The field shows this label lower-cased behind a '!'.
        CameraStandIn.label = "#infra=708192A3"
        await("!708192a3")
        tap(R.string.infra_add)
        await("Kota repeater")

        // The first remove button is tapped, and the test then expects the Tunturi relay row to be
        // gone.
        tap(ui.onAllNodesWithText(t(R.string.infra_remove), useUnmergedTree = true).onFirst())
        ui.waitUntil(WAIT_MS) { !shows("Tunturi relay") }
        // Checks the server as well as the screen, through the app's own client.
        assertFalse(runBlocking { app.client.infra() }.any { it.name == "Tunturi relay" })

        // onNode needs exactly one toggleable node in the unmerged tree. Tapping it is expected to
        // turn the infrastructure layer on.
        tap(ui.onNode(isToggleable(), useUnmergedTree = true))
        val joki = LatLng(66.49, 25.69)
        // Projects the coordinate to screen pixels and polls until LAYER_INFRA has a rendered
        // feature there.
        ui.waitUntil(WAIT_MS) { ui.map().let { it.queryRenderedFeatures(it.projection.toScreenLocation(joki), LAYER_INFRA).isNotEmpty() } }
    }

    /** OfflineTiles reads the clock through Robolectric here, so that the phone can move a minute on. */
    @Test
    @Config(instrumentedPackages = ["net.torveto.lauma.map.OfflineTiles"])
    fun offlineMapsKeepTheLayerAroundThePhonePauseWhileMovingTurnOffAndDelete() {
        menu(R.string.maps_h)
        // The default layer named in the header must be Topographic.
        await(t(R.string.maps_layer, "Topographic"))
        // The square's label must be the string form of cellOf for the test application's fix.
        assertTrue(shows(t(R.string.maps_square, cellOf(LatLon(HERE_LAT, HERE_LON)).toString())))
        await(t(R.string.maps_stored, 1, ""), substring = true)
        assertTrue(shows(t(R.string.maps_stored, 1, Fmt(app.resources).bytes(File(app.filesDir, "mbgl-offline.db").length()))))
        // On the move: 1.1 km a minute on from here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // The fix is stamped with the clock after the 61 s advance, at 8 m accuracy, so it is
        // newer than the last one by more than a minute.
        val moved = Location(LocationManager.GPS_PROVIDER).apply { latitude = HERE_LAT + 0.01; longitude = HERE_LON; accuracy = 8f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(moved)
        await(t(R.string.maps_moving))
        // Deleting while moving must leave no squares, both on screen and in app.tiles' state.
        tap(R.string.maps_delete)
        await(t(R.string.maps_none))
        assertTrue(app.tiles.state.value.squares == 0)
        // The single toggle turns offline maps off, and the session's offlineMaps flag must
        // follow.
        tap(ui.onNode(isToggleable(), useUnmergedTree = true))
        await(t(R.string.maps_off))
        assertFalse(app.session.offlineMaps)
    }

    private companion object {
        /**
         * The bound for each waitUntil. On timeout, waitUntil throws and fails the test.
         */
        const val WAIT_MS = 20_000L
    }
}
