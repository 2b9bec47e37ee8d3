/*
 * Checks OfflineTiles, which keeps MapLibre offline regions, called squares, for the cell the
 * phone is in. Tests drive it with update for a position and tile layer, or with sample for
 * movement. They then idle the main looper so the offline manager's callbacks run, and read back
 * the stored regions and their JSON metadata. Covered are a square without the current generation,
 * another layer's squares, the farthest square past the budget, an unfinished download when the
 * next starts, and waiting while the phone moves.
 */
package net.torveto.lauma.map

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.TileLayer
import net.torveto.lauma.domain.map.cellOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

// The map package is instrumented so that OfflineTiles' clock is Robolectric's, which the tests move.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["net.torveto.lauma.map"])
class OfflineTilesTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val topo = TileLayer("topo", "Topo", 16, "(c)")
    private val ortho = TileLayer("ortho", "Ortho", 18, "(c)")
    private fun template(l: TileLayer) = "https://tiles.test/${l.id}/{z}/{x}/{y}.png"
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun online() {
        // Each test starts with the active network marked validated.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The stored squares' metadata. */
    private fun stored(): List<JSONObject> {
        // The list callback fills out only when idle() runs queued work, so the return follows it.
        var out = emptyList<JSONObject>()
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                out = offlineRegions!!.map { JSONObject(String(it.metadata)) }
            }
            override fun onError(error: String) = Unit
        })
        idle()
        return out
    }

    @Test
    fun keepsTheSquareUnderThePhoneRefetchingOldOnesAndDroppingOtherLayers() {
        val here = LatLon(66.50, 25.70)
        // cellOf gives the cell the phone stands in, with north, east, south and west bounds.
        val cell = cellOf(here)
        // A square from before generation 2 stands where the phone is.
        OfflineManager.getInstance(context).createOfflineRegion(
            OfflineTilePyramidRegionDefinition(
                "https://tiles.test/topo/style.json",
                LatLngBounds.from(cell.north, cell.east, cell.south, cell.west), 6.0, 18.0, 1f,
            ),
            JSONObject().put("cell", cell.toString()).put("layer", "topo").toString().toByteArray(),
            object : OfflineManager.CreateOfflineRegionCallback {
                // Creation results are ignored; the region only has to exist before OfflineTiles
                // lists it.
                override fun onCreate(offlineRegion: OfflineRegion) = Unit
                override fun onError(error: String) = Unit
            },
        )
        val tiles = OfflineTiles(context)
        tiles.update(here, topo, template(topo))
        idle()
        val square = stored().single()
        // Afterwards the single stored square carries v 2 for the same cell and layer.
        assertEquals(listOf(cell.toString(), "topo", 2), listOf(square.getString("cell"), square.getString("layer"), square.getInt("v")))
        // The state reports the cell, one square, no download running and progress 1.
        val state = tiles.state.value
        assertEquals(cell, state.cell)
        assertEquals(1, state.squares)
        assertFalse(state.downloading)
        assertEquals(1f, state.progress)

        // With no position and the ortho layer, the topo square goes and one ortho square remains.
        tiles.update(null, ortho, template(ortho))
        idle()
        assertEquals(listOf("ortho"), stored().map { it.getString("layer") })
    }

    @Test
    fun evictsTheFarthestSquarePastTheBudget() {
        val tiles = OfflineTiles(context)
        val far = LatLon(66.50, 27.50)
        val near = listOf(25.90, 26.10, 26.30, 25.70).map { LatLon(66.50, it) }
        // Five squares weigh more than the budget; the farthest from where the phone stands goes.
        (listOf(far) + near + near.last()).forEach {
            tiles.update(it, topo, template(topo))
            idle()
        }
        assertEquals(near.map { cellOf(it).toString() }.toSet(), stored().map { it.getString("cell") }.toSet())
        assertEquals(4, tiles.state.value.squares)
    }

    @Test
    fun aSquareStillDownloadingStopsWhenTheNextIsMade() {
        val tiles = OfflineTiles(context)
        tiles.update(LatLon(66.50, 25.70), topo, template(topo))
        // The listing, the new square, then its first zoom level.
        repeat(3) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // This update in another cell, with no layer or template, still leaves a second square.
        tiles.update(LatLon(66.50, 26.10), null, null)
        idle()
        val complete = mutableListOf<Boolean>()
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) = offlineRegions!!.forEach {
                it.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                    override fun onStatus(status: OfflineRegionStatus?) { complete += status!!.isComplete }
                    override fun onError(error: String?) = Unit
                })
            }
            override fun onError(error: String) = Unit
        })
        idle()
        // The first square stopped unfinished, while the second ran to completion.
        assertEquals(listOf(false, true), complete)
    }

    @Test
    fun pausesWhileMoving() {
        val tiles = OfflineTiles(context)
        val start = LatLon(66.50, 25.70)
        val later = LatLon(66.50, 25.75)
        tiles.sample(start)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // After 61 s the phone has moved 0.05 degrees of longitude, so it counts as moving.
        tiles.sample(later)
        assertTrue(tiles.state.value.moving)
        tiles.update(later, topo, template(topo))
        idle()
        // While moving, update stores nothing.
        assertEquals(0, stored().size)

        // Standing still for the pace window brings the square.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(190))
        // 190 s later at the same spot, this sample alone brings the square, with no further
        // update call.
        tiles.sample(later)
        idle()
        assertFalse(tiles.state.value.moving)
        assertEquals(listOf(cellOf(later).toString()), stored().map { it.getString("cell") })
    }
}
