package net.torveto.lauma.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.torveto.lauma.domain.ConfigStore
import net.torveto.lauma.domain.PendingConfig

/**
 * Config writes still owed to nodes, persisted to a JSON file in the app's files directory.
 */
class ConfigQueue(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : ConfigStore {

    private val file = File(context.filesDir, FILE)
    private val writing = Mutex()

    private val _pending = MutableStateFlow<Map<Long, PendingConfig>>(emptyMap())
    override val pending: StateFlow<Map<Long, PendingConfig>> = _pending.asStateFlow()

    /** Changes made while a load is pending, replayed over what it reads; null otherwise. */
    private var early: MutableList<(Map<Long, PendingConfig>) -> Map<Long, PendingConfig>>? = null

    /** Load what survived the last session. */
    fun load() {
        synchronized(this) { early = mutableListOf() }
        scope.launch {
            // The read takes the same lock as writes, so it never sees a file another write is
            // still replacing.
            writing.withLock {
                val loaded = read()
                // Entries queued in the meantime win over the loaded ones, and drops and clears
                // made in the meantime apply to them too.
                val (changes, rows) = synchronized(this@ConfigQueue) {
                    val changes = early.orEmpty().also { early = null }
                    changes to _pending.updateAndGet { changes.fold(loaded + it) { rows, change -> change(rows) } }
                }
                if (changes.isNotEmpty()) write(rows)
            }
        }
    }

    /** Queues the config, replacing any earlier one for the same node. */
    override fun set(config: PendingConfig) {
        update { it + (config.nodeId to config) }
    }

    /** Updates the entry only if the node is already queued. */
    override fun replace(config: PendingConfig) {
        // An unknown node leaves the map as it was, but a write still runs.
        update { rows -> if (rows.containsKey(config.nodeId)) rows + (config.nodeId to config) else rows }
    }

    override fun drop(nodeId: Long) {
        update { rows -> rows - nodeId }
    }

    override fun clear() {
        update { emptyMap() }
    }

    private fun update(change: (Map<Long, PendingConfig>) -> Map<Long, PendingConfig>) {
        // Memory is updated at once and observers see the change before the file does; each write
        // persists the whole map as it stands when the write runs, so a late write is never stale.
        synchronized(this) {
            early?.add(change)
            _pending.update(change)
        }
        scope.launch {
            writing.withLock {
                // While a load is pending the file still holds entries memory lacks; the load
                // writes them with this change.
                if (synchronized(this@ConfigQueue) { early == null }) write(_pending.value)
            }
        }
    }

    private fun read(): Map<Long, PendingConfig> {
        // No file, as on first run, means an empty queue.
        if (!file.exists()) return emptyMap()
        return runCatching {
            json.decodeFromString(ListSerializer(PendingConfig.serializer()), file.readText())
        }.getOrElse { error ->
            // An unreadable file is discarded rather than crashing the app.
            Log.w(TAG, "discarding an unreadable config queue", error)
            // If several entries share a node ID, the last one in the file wins.
            emptyList()
        }.associateBy { it.nodeId }
    }

    private fun write(rows: Map<Long, PendingConfig>) {
        // Write-then-rename, so a half-written file does not replace the queue.
        val staged = File(file.parentFile, "$FILE.tmp")
        runCatching {
            staged.writeText(
                json.encodeToString(
                    ListSerializer(PendingConfig.serializer()),
                    rows.values.toList(),
                )
            )
            // If the rename fails, the staged text is copied over the file and the staged copy
            // removed.
            if (!staged.renameTo(file)) {
                file.writeText(staged.readText())
                staged.delete()
            }
        }.onFailure { Log.w(TAG, "could not write the config queue", it) }
    }

    private companion object {
        const val FILE = "config_queue.json"
        const val TAG = "LaumaConfig"

        val json = Json {
            // Extra fields in the file are ignored, so it still loads.
            ignoreUnknownKeys = true
            // Default-valued fields are written out too, so each entry is stored in full.
            encodeDefaults = true
        }
    }
}
