// Stand-in for MapLibre's offline store (org.maplibre.android.offline), compiled in place of the real SDK:
// regions with their definition, metadata and status, kept in memory, answering from the main looper. No
// tile server stands behind it, so an active region downloads the tiles its pyramid covers a zoom level at
// a time, each weighing TILE_BYTES; the store file (mbgl-offline.db in filesDir) grows by what is written
// and gives back the room of deleted regions only when packed.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

class OfflineManager private constructor(private val context: Context) {
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val regions = mutableListOf<OfflineRegion>()
    private var nextId = 1L
    private val store = File(context.filesDir, "mbgl-offline.db")

    /** No region downloads past this many tiles. */
    internal var tileLimit = Long.MAX_VALUE
        private set

    fun setOfflineMapboxTileCountLimit(limit: Long) {
        tileLimit = limit
    }

    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        val region = OfflineRegion(this, nextId++, definition, metadata.copyOf())
        regions += region
        post { callback.onCreate(region) }
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val all = regions.toTypedArray()
        post { callback.onList(all) }
    }

    /** The map draws no tiles here, so nothing is cached while browsing: there is nothing to clear. */
    fun clearAmbientCache(callback: FileSourceCallback) {
        post { callback.onSuccess() }
    }

    /** Shrinks the store to what the regions hold. */
    fun packDatabase(callback: FileSourceCallback) {
        resize(regions.sumOf { it.bytes })
        post { callback.onSuccess() }
    }

    internal fun post(work: () -> Unit) {
        main.post(work)
    }

    internal fun forget(region: OfflineRegion) {
        regions.remove(region)
    }

    /** Tiles were written: the store grows to hold every region. */
    internal fun written() {
        val live = regions.sumOf { it.bytes }
        if (store.length() < live) resize(live)
    }

    private fun resize(bytes: Long) = RandomAccessFile(store, "rw").use { it.setLength(bytes) }

    companion object {
        /** What one tile weighs once downloaded. */
        const val TILE_BYTES = 5_000L

        private var instance: OfflineManager? = null

        /** The manager for this application; a new application (as each test has) gets its own. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: OfflineManager(app).also { instance = it }
        }
    }
}

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    /** Tiles at each zoom level of the definition, shallowest first. */
    private val levels = definition.levels()
    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var deleted = false
    /** Levels downloaded so far. */
    private var done = 0
    private var tiles = 0L
    internal var bytes = 0L
        private set
    /** A download step is waiting on the looper. */
    private var stepping = false

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDownloadState(state: Int) {
        if (deleted) return
        this.state = state
        if (state == STATE_ACTIVE && !stepping) {
            stepping = true
            manager.post(::step)
        }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        val status = status()
        val gone = deleted
        manager.post { if (gone) callback.onError("region $id was deleted") else callback.onStatus(status) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        if (deleted) {
            manager.post { callback.onError("region $id was deleted") }
            return
        }
        deleted = true
        state = STATE_INACTIVE
        manager.forget(this)
        manager.post { callback.onDelete() }
    }

    /** One zoom level's tiles, then the status; on to the next while still active. */
    private fun step() {
        stepping = false
        if (deleted || state != STATE_ACTIVE) return
        val required = levels.sum()
        if (required > manager.tileLimit) {
            state = STATE_INACTIVE
            observer?.mapboxTileCountLimitExceeded(manager.tileLimit)
            return
        }
        if (done < levels.size) {
            tiles += levels[done]
            bytes += levels[done] * OfflineManager.TILE_BYTES
            done++
            manager.written()
        }
        observer?.onStatusChanged(status())
        if (done < levels.size) {
            stepping = true
            manager.post(::step)
        }
    }

    private fun status() = OfflineRegionStatus(tiles, bytes, levels.sum())

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

class OfflineRegionStatus internal constructor(
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError internal constructor(val reason: String, val message: String)

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    /** Tiles covering [bounds] at each zoom level from [minZoom] to [maxZoom]. */
    internal fun levels(): List<Long> = (ceil(minZoom).toInt()..floor(maxZoom).toInt()).map { z ->
        val n = 2.0.pow(z)
        fun x(lon: Double) = (lon + 180.0) / 360.0 * n
        fun y(lat: Double) = (1.0 - ln(tan(lat * PI / 180.0) + 1.0 / cos(lat * PI / 180.0)) / PI) / 2.0 * n
        // An edge on a tile border takes no tile beyond it.
        val cols = ceil(x(bounds.longitudeEast) - EDGE) - floor(x(bounds.longitudeWest) + EDGE)
        val rows = ceil(y(bounds.latitudeSouth) - EDGE) - floor(y(bounds.latitudeNorth) + EDGE)
        cols.coerceAtLeast(1.0).toLong() * rows.coerceAtLeast(1.0).toLong()
    }

    private companion object {
        const val EDGE = 1e-6
    }
}
