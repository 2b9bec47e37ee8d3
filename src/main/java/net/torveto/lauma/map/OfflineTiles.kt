package net.torveto.lauma.map

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.TileLayer
import net.torveto.lauma.domain.map.MAX_ZOOM
import net.torveto.lauma.domain.map.MIN_ZOOM
import net.torveto.lauma.domain.map.Pace
import net.torveto.lauma.domain.map.StoredCell
import net.torveto.lauma.domain.map.TILE_GENERATION
import net.torveto.lauma.domain.map.TileCell
import net.torveto.lauma.domain.map.budgetBytes
import net.torveto.lauma.domain.map.cellBytes
import net.torveto.lauma.domain.map.cellOf
import net.torveto.lauma.domain.map.evictionOrder
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Keeps squares of the kept tile layer on the phone, around wherever the rider is.
 *
 * Downloading stops while the rider is on the move and picks up again once they slow down.
 */
class OfflineTiles(private val context: Context) {

    data class State(
        val enabled: Boolean = true,
        /** The square under the wheel. Null until the first fix. */
        val cell: TileCell? = null,
        /** How many squares are already on the phone. */
        val squares: Int = 0,
        /** The layer being kept. */
        val keeping: String? = null,
        val bytes: Long = 0,
        val downloading: Boolean = false,
        /** 0..1, for the square being fetched. */
        val progress: Float = 0f,
        val connected: Boolean = true,
        val moving: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The tile count limit is set once, when the manager is first used.
     */
    private val manager: OfflineManager by lazy {
        OfflineManager.getInstance(context).also {
            it.setOfflineMapboxTileCountLimit(TILE_LIMIT)
        }
    }

    /** Where we stand. Null until a fix exists. */
    private var here: LatLon? = null
    private var layer: TileLayer? = null
    private var template: String? = null
    var enabled = true
        set(on) {
            field = on
            _state.value = _state.value.copy(enabled = on)
            if (!on) halt()
        }

    private val pace = Pace()
    private val main = Handler(Looper.getMainLooper())

    /** The region being downloaded, so that it can be stopped. */
    private var watching: OfflineRegion? = null

    /** What each square weighs, as the SDK reports it. Consulted when evicting. */
    private val sizes = mutableMapOf<Long, Long>()

    private var busy = false

    /** What the store weighed when it was last trimmed or packed. */
    private var trimmedAt = 0L

    init {
        watchNetwork()
    }

    /**
     * Feed every measured position here, whether or not anything is being kept. Downloading stops
     * while moving and resumes once the pace drops.
     */
    fun sample(at: LatLon?) {
        // A missing fix leaves the pace untouched.
        if (at == null) return
        pace.sample(at, System.currentTimeMillis())
        val moving = !pace.slowEnough()
        // Only a change between moving and slow acts. On slowing, the stored layer and template
        // are kept because the nulls leave them as they were.
        if (moving == _state.value.moving) return
        _state.value = _state.value.copy(moving = moving)
        if (moving) halt() else update(at, null, null)
    }

    /**
     * Hand over what the app knows. Nulls keep what was given before.
     */
    fun update(at: LatLon?, layer: TileLayer?, tileTemplate: String?) {
        here = at ?: here
        this.layer = layer ?: this.layer
        template = tileTemplate ?: template
        val me = here?.let(::cellOf)
        val online = connected()
        _state.value = _state.value.copy(
            enabled = enabled,
            cell = me,
            keeping = this.layer?.label,
            connected = online,
        )
        // While moving nothing is fetched, even if the caller hands over a new layer.
        if (_state.value.moving) {
            halt()
            return
        }
        if (enabled && me != null && this.layer != null && online) sync(me)
    }

    /**
     * Stop downloading.
     */
    private fun halt() {
        // Pauses the region without deleting it, so resume can pick it up later.
        watching?.setDownloadState(OfflineRegion.STATE_INACTIVE)
        watching = null
        if (_state.value.downloading) {
            _state.value = _state.value.copy(downloading = false)
        }
    }

    /**
     * Remove whatever the map library has been caching out of view, and pack the store.
     */
    fun forgetBrowsedTiles() {
        Log.i(TAG, "dropping the browsing cache: it was filled by an older build")
        // The store is packed whether or not the clear succeeded.
        manager.clearAmbientCache(object : OfflineManager.FileSourceCallback {
            override fun onSuccess() {
                pack()
            }

            override fun onError(message: String) {
                log("clear cache: $message")
                pack()
            }
        })
    }

    /** Remove every square from the store. */
    fun deleteAll() {
        watching = null
        withRegions { all ->
            all.forEach {
                it.setDownloadState(OfflineRegion.STATE_INACTIVE)
                it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                    override fun onDelete() = Unit
                    override fun onError(error: String) = log("delete: $error")
                })
            }
            // Reset before any delete has answered.
            _state.value = _state.value.copy(squares = 0, bytes = 0, downloading = false)
            // Deleting the regions does not empty the browsing cache, so clear it as well.
            manager.clearAmbientCache(object : OfflineManager.FileSourceCallback {
                override fun onSuccess() = pack()
                override fun onError(message: String) {
                    log("clear cache: $message")
                    pack()
                }
            })
        }
    }

    /** Re-read the store. */
    fun poll() {
        _state.value = _state.value.copy(connected = connected())
        withRegions { tally(it) {} }
    }

    /**
     * Bring the present square in line with the kept layer, drop squares of other layers and
     * evict what no longer fits the budget.
     */
    private fun sync(me: TileCell) {
        // Only one listing is in flight at a time. The flag is cleared as soon as the list
        // arrives, before the work below, or when the listing fails.
        if (busy) return
        busy = true
        withRegions(failed = { busy = false }) { all ->
            busy = false
            val current = layer ?: return@withRegions
            val tagged = all.mapNotNull { region -> tagOf(region)?.let { it to region } }
            val kept = tagged.filter { it.first.cell.layer == current.id }
            // Regions whose metadata cannot be read are in neither list, so they are never dropped
            // or evicted here.
            val stale = tagged - kept.toSet()
            // Squares held for another layer go.
            drop(stale.map { it.first.cell to it.second })
            val target = StoredCell(me, current.id)
            val existing = kept.firstOrNull { it.first.cell == target }
            val style = styleUrl(current)
            when {
                existing == null -> create(me, current)
                // Squares from before generation 2 are fetched again.
                existing.first.generation < TILE_GENERATION ->
                    replace(existing.second, me, current,
                        "was downloaded by generation ${existing.first.generation}")
                // A square made against another style is fetched again.
                style != null && existing.second.definition.styleURL != style ->
                    replace(existing.second, me, current,
                        "was defined against ${existing.second.definition.styleURL}")
                else -> resume(existing.second)
            }
            // The list was taken before create or replace ran, so a square made in this pass is
            // not weighed. target is passed so the eviction order can treat it separately.
            evict(kept.map { it.first.cell to it.second }, target)
        }
    }

    /** Delete squares we have been holding for a layer that is no longer kept. */
    private fun drop(regions: List<Pair<StoredCell, OfflineRegion>>) {
        if (regions.isEmpty()) return
        var left = regions.size
        // Pack once the last of them has gone.
        fun done() { if (--left == 0) pack() }
        regions.forEach { (cell, region) ->
            Log.i(TAG, "dropping $cell: not the layer kept on the phone")
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            if (watching === region) watching = null
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() = done()
                override fun onError(error: String) {
                    log("delete: $error")
                    done()
                }
            })
        }
    }

    /** The square is for this layer, but a download may have been interrupted: read what it is at. */
    private fun resume(region: OfflineRegion) {
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                status ?: return
                if (status.isComplete) _state.value = _state.value.copy(downloading = false, progress = 1f)
                else watch(region)
            }
            override fun onError(error: String?) = log("status: $error")
        })
    }

    /** Delete what stands where a wrong square would, then make the right one. */
    private fun replace(region: OfflineRegion, cell: TileCell, layer: TileLayer, why: String) {
        log("$cell $why; starting over")
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            // The new square is made only after the old one is gone. If the delete fails, nothing
            // is created.
            override fun onDelete() = create(cell, layer)
            override fun onError(error: String) = log("delete: $error")
        })
    }

    private fun create(cell: TileCell, layer: TileLayer) {
        // Nothing is created until a tile template is known.
        val style = styleUrl(layer) ?: return
        // Zooms 6 to 18, at the screen's pixel density.
        val definition = OfflineTilePyramidRegionDefinition(
            style,
            LatLngBounds.from(cell.north, cell.east, cell.south, cell.west),
            MIN_ZOOM.toDouble(), MAX_ZOOM.toDouble(),
            context.resources.displayMetrics.density,
        )
        // "v" must stay in step with the generation check in sync. A square written with a lower
        // value is deleted and fetched again.
        val metadata = JSONObject()
            .put("v", TILE_GENERATION)
            .put("cell", cell.toString())
            .put("layer", layer.id)
            .toString().toByteArray(Charsets.UTF_8)
        Log.i(TAG, "downloading $cell (${layer.id}), ~${cellBytes() / 1_000_000} MB")
        manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) = watch(offlineRegion)
            override fun onError(error: String) {
                log("create: $error")
                _state.value = _state.value.copy(error = error)
            }
        })
    }

    private fun watch(region: OfflineRegion) {
        // A square that answers once the rider moves or keeping is off stays inactive.
        if (_state.value.moving || !enabled) return
        // A square still downloading stops before another takes its place.
        if (watching !== region) halt()
        watching = region
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                // Fraction done, kept within 0..1.
                _state.value = _state.value.copy(
                    downloading = !status.isComplete,
                    progress = (status.completedResourceCount.toFloat() /
                        status.requiredResourceCount.coerceAtLeast(1)).coerceIn(0f, 1f),
                    error = null,
                )
                if (status.isComplete) {
                    // Detach, then release watching only if no other region has taken it since,
                    // and re-read the store to count the finished square.
                    region.setObserver(null)
                    if (watching === region) watching = null
                    poll()
                }
            }

            override fun onError(error: OfflineRegionError) {
                log("region: ${error.reason} ${error.message}")
                _state.value = _state.value.copy(error = error.reason)
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                log("tile limit $limit exceeded")
                _state.value = _state.value.copy(error = "tile limit")
            }
        })
        // The observer is set before activation so that the first status change reaches it.
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
        _state.value = _state.value.copy(downloading = true)
    }

    /**
     * Work out what the kept squares weigh and delete the worst of them until inside budget.
     */
    private fun evict(mine: List<Pair<StoredCell, OfflineRegion>>, keep: StoredCell) {
        tally(mine.map { it.second }) { total ->
            if (total <= budgetBytes()) return@tally
            val byCell = mine.toMap()
            // Without a fix there is no order to evict by, so nothing is deleted.
            val me = here ?: return@tally
            var left = total
            for (cell in evictionOrder(byCell.keys, me, keep)) {
                if (left <= budgetBytes()) break
                val region = byCell[cell] ?: continue
                Log.i(TAG, "dropping $cell, worst of ${byCell.size}")
                // Sizes come from the tally just run. A region with no recorded size counts as 0,
                // so nothing is subtracted for it. Example: 1.2 GB total against a 1 GB budget
                // deletes squares in eviction order until the running total is within budget.
                left -= sizes[region.id] ?: 0L
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                    // Each deletion packs the database and re-reads the store on its own.
                    override fun onDelete() = manager.packDatabase(object : OfflineManager.FileSourceCallback {
                        override fun onSuccess() = poll()
                        override fun onError(message: String) = log("pack: $message")
                    })
                    override fun onError(error: String) = log("delete: $error")
                })
            }
        }
    }

    private data class Tag(val cell: StoredCell, val generation: Int)

    private fun tagOf(region: OfflineRegion): Tag? = runCatching {
        val json = JSONObject(String(region.metadata, Charsets.UTF_8))
        val cell = TileCell.parse(json.optString("cell")) ?: return null
        /**
         * Metadata without "v" counts as generation 1, so sync fetches such squares again. A
         * missing or unparsable cell, or unreadable JSON, yields null.
         */
        StoredCell(cell, json.optString("layer")).let { Tag(it, json.optInt("v", 1)) }
    }.getOrNull()

    private fun tally(regions: List<OfflineRegion>, then: (Long) -> Unit) {
        // With no regions, report zero at once and forget all recorded sizes.
        if (regions.isEmpty()) {
            sizes.clear()
            publish(regions, 0)
            then(0)
            return
        }
        var pending = regions.size
        var total = 0L
        regions.forEach { region ->
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                // A missing status or an error counts as 0 bytes, so every region calls done
                // exactly once and then runs once the last has answered.
                override fun onStatus(status: OfflineRegionStatus?) = done(status?.completedResourceSize ?: 0)
                override fun onError(error: String?) {
                    log("status: $error")
                    done(0)
                }
                private fun done(bytes: Long) {
                    sizes[region.id] = bytes
                    total += bytes
                    if (--pending == 0) {
                        publish(regions, total)
                        then(total)
                    }
                }
            })
        }
    }

    private fun publish(regions: List<OfflineRegion>, regionBytes: Long) {
        // Report what is actually on disk when we can read it, not the SDK's tally of what the
        // squares completed.
        val reported = storeBytes().takeIf { it > 0 } ?: regionBytes
        _state.value = _state.value.copy(squares = regions.size, bytes = reported)
        trim(regionBytes)
    }

    /**
     * Clear the browsing cache once the store holds more than a reserve beyond the squares.
     */
    private fun trim(regionBytes: Long) {
        val store = storeBytes()
        val ambient = store - regionBytes
        // Clears only once the cache beyond the squares reaches the reserve and the store has
        // grown past its size at the last trim or pack. Example: store 450 MB, squares 300 MB, so
        // 150 MB of cache, which is at least 100 MB; it clears if 450 MB exceeds trimmedAt.
        // trimmedAt is raised before the clear, so publishes that arrive meanwhile do not start
        // another.
        if (ambient < AMBIENT_RESERVE || store <= trimmedAt) return
        trimmedAt = store
        Log.i(TAG, "store is ${store / 1_000_000} MB against ${regionBytes / 1_000_000} MB of squares; dropping the browsing cache")
        manager.clearAmbientCache(object : OfflineManager.FileSourceCallback {
            override fun onSuccess() = pack()
            override fun onError(message: String) = log("clear cache: $message")
        })
    }

    private fun pack() {
        manager.packDatabase(object : OfflineManager.FileSourceCallback {
            override fun onSuccess() {
                // Record the packed size so that trim waits for the store to grow beyond it.
                trimmedAt = storeBytes()
                poll()
            }
            override fun onError(message: String) = log("pack: $message")
        })
    }

    /** What the store weighs. */
    private fun storeBytes(): Long = File(context.filesDir, STORE).length()

    private fun withRegions(failed: () -> Unit = {}, then: (List<OfflineRegion>) -> Unit) {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) = then(offlineRegions?.toList().orEmpty())
            override fun onError(error: String) {
                log("list: $error")
                failed()
            }
        })
    }

    /** The style.json beside the base URL of the tile template. */
    private fun styleUrl(tileLayer: TileLayer): String? {
        val tiles = template ?: return null
        val base = tiles.substringBefore("/{z}/", missingDelimiterValue = "").ifEmpty {
            log("style: cannot read a base URL out of $tiles")
            return null
        }
        return "$base/style.json"
    }

    private fun watchNetwork() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = recheck()
            override fun onLost(network: Network) = recheck()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = recheck()
        }
        // Registration can throw. The failure is logged, and connectivity is then read only when
        // update or poll asks.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onFailure { log("network callback: ${it.message}") }
    }

    private fun recheck() {
        val up = connected()
        // Network callbacks arrive off the main thread. Only a change in state is acted on, and
        // the update is posted to the main looper.
        if (up == _state.value.connected) return
        // Getting back online should start the download without waiting for the next square edge.
        main.post { update(null, null, null) }
    }

    private fun connected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Only a validated network counts as connected.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun log(message: String) = Log.w(TAG, "offline tiles: $message")

    companion object {
        private const val TAG = "OfflineTiles"

        /** The library's offline database file. See [storeBytes]. */
        private const val STORE = "mbgl-offline.db"

        /**
         * How much the browsing cache may hold beyond the squares before it is cleared.
         */
        private const val AMBIENT_RESERVE = 100_000_000L

        /** Tile count limit handed to the offline manager. */
        private const val TILE_LIMIT = 200_000L

        fun cellCost(): Long = cellBytes()

        fun budget(): Long = budgetBytes()
    }
}
