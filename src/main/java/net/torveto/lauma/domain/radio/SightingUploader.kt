package net.torveto.lauma.domain.radio

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.torveto.lauma.api.Offline
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.PositionStore
import net.torveto.lauma.domain.Prefs
import net.torveto.lauma.domain.RosterStore
import net.torveto.lauma.domain.nowSeconds

/**
 * Regularly batches the unsent sightings in [PositionStore] and sends them to [SightingSink].
 *
 * Sends only our own Lauma devices' sightings (not PERSON ones) and marks the whole batch sent.
 * The current state is published in [state].
 *
 * @param loggedIn Whether logged in. Nothing is sent while it is false.
 */
class SightingUploader(
    private val store: PositionStore,
    private val sink: SightingSink,
    private val prefs: Prefs,
    private val roster: RosterStore,
    private val loggedIn: () -> Boolean = { true },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + failSafe),
) {
    private val _state = MutableStateFlow(UploadState())

    val state: StateFlow<UploadState> = _state.asStateFlow()

    /** Waits [SETTLE_MS], then runs [pass] periodically. */
    fun start() {
        scope.launch {
            delay(SETTLE_MS)
            while (isActive) {
                val full = try {
                    pass()
                } catch (throwable: Throwable) {
                    Log.w(TAG, "sighting upload failed", throwable)
                    // A failed pass counts as not full, so the retry waits the normal EVERY_MS.
                    fail(throwable)
                    false
                }
                // A full batch means a backlog remains, so come back sooner.
                delay(if (full) BACKLOG_GAP_MS else EVERY_MS)
            }
        }
    }

    /** One round of sending. Returns true when the batch was full. */
    @Throws(Offline::class)
    internal suspend fun pass(): Boolean {
        // Skipped passes leave pending and error as they were.
        if (!prefs.devStats || prefs.offline || !loggedIn()) {
            // Not sending: only enabled is updated
            _state.value = _state.value.copy(enabled = prefs.devStats)
            return false
        }
        val batch = store.unsent(BATCH)
        _state.value = _state.value.copy(enabled = true, pending = batch.size)
        if (batch.isEmpty()) return false
        // Send only the sightings whose node ids are our own Lauma devices (other than PERSON).
        val ownNid = roster.load()?.devices.orEmpty()
            .filter { it.isLauma && it.kind != DeviceKind.PERSON }
            .mapTo(LinkedHashSet()) { it.nodeId }
        val own = batch.filter { it.nodeId in ownNid }
        // count is whatever the sink returns, not own.size.
        val count = if (own.isEmpty()) 0 else sink.uploadSightings(own)
        // Marks the whole batch, other Sights included, and only after the upload returns; if it
        // throws, the batch stays unsent for the next pass.
        store.markSent(batch)
        _state.value = _state.value.copy(
            uploaded = _state.value.uploaded + count,
            pending = 0,
            lastAt = nowSeconds(),
            error = null,
        )
        // Fetching exactly BATCH (200) means more may be waiting, so the loop retries after 5 s
        // instead of 10 min.
        return batch.size >= BATCH
    }

    private fun fail(throwable: Throwable) {
        _state.value = _state.value.copy(
            error = throwable.message ?: throwable::class.simpleName,
        )
    }

    private companion object {
        const val TAG = "LaumaStats"

        /** The regular interval between sends. */
        const val EVERY_MS = 10L * 60_000

        /** The wait before the next send when the batch was full. */
        const val BACKLOG_GAP_MS = 5_000L

        /** The most sightings sent at once. */
        const val BATCH = 200

        /** The wait before the first send. */
        const val SETTLE_MS = 30_000L

        /** Logs exceptions that nothing in the scope caught. */
        val failSafe = CoroutineExceptionHandler { _, throwable ->
            Log.w(TAG, "sighting upload stopped", throwable)
        }
    }
}
