package net.torveto.lauma.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.torveto.lauma.LaumaApplication
import org.junit.rules.ExternalResource
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import stubs.cloud.CloudServer

/**
 * Before the activity starts: the cloud service's stand-in on the loopback, the session's server
 * pointed at it and logged in as aino, then [setUp]; the stand-in is closed after the test.
 */
internal class LoggedIn(private val setUp: (LaumaApplication) -> Unit = {}) : ExternalResource() {
    lateinit var cloud: CloudServer

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<LaumaApplication>()
        cloud = CloudServer()
        app.session.baseUrl = cloud.url
        runBlocking { app.client.login("aino", "kettu") }
        setUp(app)
    }

    override fun after() = cloud.close()
}

/** The MapLibre stand-in's map under the screen. */
internal fun AndroidComposeTestRule<*, *>.map(): MapLibreMap {
    fun find(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var map: MapLibreMap? = null
    find(activity.window.decorView)!!.getMapAsync { map = it }
    waitForIdle()
    return map!!
}
