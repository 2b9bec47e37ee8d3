/*
 * Builds the app's long-lived services once, in onCreate, in dependency order. Logging and crash
 * capture come first, then the persistent stores and the radio session. The mesh components that
 * consume the radio and those stores follow, each started right after it is built. Network uploads
 * go through the client getter, so each call uses whatever base URL the session holds at that
 * moment. The lateinit fields are assigned only in onCreate, so reading one earlier throws.
 */
package net.torveto.lauma

import android.app.Application
import io.ktor.client.engine.okhttp.OkHttp
import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.api.Offline
import net.torveto.lauma.ble.AndroidRadioTransport
import net.torveto.lauma.data.ConfigQueue
import net.torveto.lauma.data.LocationSource
import net.torveto.lauma.data.MessageDb
import net.torveto.lauma.data.PositionDb
import net.torveto.lauma.data.RosterCache
import net.torveto.lauma.data.SessionStore
import net.torveto.lauma.data.StandaloneProfileFile
import net.torveto.lauma.data.platformAes
import net.torveto.lauma.diag.AndroidCrashFiles
import net.torveto.lauma.diag.CrashCatcher
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.Whereabouts
import net.torveto.lauma.domain.diag.CrashReport
import net.torveto.lauma.domain.diag.CrashReporter
import net.torveto.lauma.domain.diag.CrashSink
import net.torveto.lauma.domain.diag.CrashStore
import net.torveto.lauma.domain.diag.LogRing
import net.torveto.lauma.domain.map.TILE_GENERATION
import net.torveto.lauma.domain.Sighting
import net.torveto.lauma.domain.radio.MeshConfig
import net.torveto.lauma.domain.radio.MeshMessages
import net.torveto.lauma.domain.radio.MeshPositions
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.SightingSink
import net.torveto.lauma.domain.radio.SightingUploader
import net.torveto.lauma.map.OfflineTiles
import org.maplibre.android.MapLibre

/**
 * App-wide singletons. The [LaumaClient] is rebuilt whenever the session's
 * base URL changes, bound to the session store so it carries the current token.
 */
open class LaumaApplication : Application() {

    lateinit var session: SessionStore private set
    lateinit var location: LocationSource private set
    lateinit var roster: RosterCache private set
    lateinit var profiles: StandaloneProfileFile private set
    lateinit var radio: RadioSession private set
    lateinit var positions: PositionDb private set
    val here: Whereabouts =
        Whereabouts()
    lateinit var messages: MessageDb private set
    lateinit var recorder: MeshPositions private set
    lateinit var chat: MeshMessages private set
    lateinit var stats: SightingUploader private set
    lateinit var crashes: CrashReporter private set
    lateinit var tiles: OfflineTiles private set
    lateinit var configs: ConfigQueue private set
    lateinit var configurator: MeshConfig private set
    private var clientCache: LaumaClient? = null
    private var clientFor: String? = null

    /**
     * Synchronized so that concurrent callers cannot each build a client for the same new URL.
     * When the base URL changes from A to B, the A client is closed and a B client is created and
     * remembered. Later reads with B reuse that client until the URL changes again.
     */
    val client: LaumaClient
        @Synchronized get() {
            val url = session.baseUrl
            if (clientFor != url) {
                clientCache?.close()
                clientCache = LaumaClient(url, OkHttp.create(), session)
                clientFor = url
            }
            return clientCache!!
        }

    override fun onCreate() {
        super.onCreate()
        // Installed before anything else is constructed, so log output from the later setup steps
        // already reaches logcat, mapped level by level.
        Log.sink = { level, tag, msg, err ->
            when (level) {
                Log.Level.E -> android.util.Log.e(tag, msg, err)
                Log.Level.W -> android.util.Log.w(tag, msg, err)
                Log.Level.I -> android.util.Log.i(tag, msg, err)
                Log.Level.D -> android.util.Log.d(tag, msg, err)
            }
        }
        LogRing.install()
        // This one store is shared: CrashCatcher writes captured crashes into it, and the
        // CrashReporter built further down uploads from it.
        val crashStore = CrashStore(AndroidCrashFiles(this))
        CrashCatcher.install(crashStore)
        session = SessionStore(this)
        location = LocationSource(this)
        roster = RosterCache(this)
        profiles = StandaloneProfileFile(this)
        // The session store doubles as the radio session's clock source.
        radio = RadioSession(AndroidRadioTransport(this), clocks = session)
        positions = PositionDb(this)
        messages = MessageDb(this)
        configs = ConfigQueue(this)
        // Loaded before MeshConfig is built and started, so the configurator sees the saved queue
        // from its first run.
        configs.load()
        recorder = MeshPositions(radio, positions, here)
        recorder.start()
        chat = MeshMessages(radio, messages)
        chat.start()
        configurator = MeshConfig(radio, configs, session, platformAes)
        configurator.start()
        stats = SightingUploader(
            positions,
            object : SightingSink {
                @Throws(Offline::class)
                override suspend fun uploadSightings(sightings: List<Sighting>) =
                    client.uploadSightings(sightings)
            },
            session,
            roster,
            { session.token() != null },
        )
        stats.start()
        crashes = CrashReporter(
            crashStore,
            object : CrashSink {
                // Like the sighting sink, resolves the client per call.
                override suspend fun uploadCrash(report: CrashReport) = client.uploadCrash(report)
            },
            session,
        )
        crashes.start()
        // Register the MapLibre instance once, at startup, before any screen uses a map.
        MapLibre.getInstance(this)
        tiles = OfflineTiles(this).also {
            it.enabled = session.offlineMaps
            // Runs once per generation bump: with a stored generation of 2 and TILE_GENERATION 3,
            // browsed tiles are forgotten and 3 is stored. On the next start 3 < 3 is false, so
            // nothing is cleared.
            if (session.tileGeneration < TILE_GENERATION) { it.forgetBrowsedTiles(); session.tileGeneration = TILE_GENERATION }
        }
    }
}
