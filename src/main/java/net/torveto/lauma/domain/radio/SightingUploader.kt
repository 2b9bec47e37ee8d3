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
 * [PositionStore] の未送信 Sight を定期的に束ねて [SightingSink] に送る。
 *
 * 自分の Lauma デバイス（PERSON 以外）の Sight だけを送り、batch 全体を送信済みにする。
 * 現在の状態は [state] に出す。
 *
 * @param loggedIn ログイン済みか。false の間は送らない。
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

    /** [SETTLE_MS] 待ってから、周期的に [pass] を回す。 */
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
                // batch が一杯なら backlog が残っているので早めに戻る。
                delay(if (full) BACKLOG_GAP_MS else EVERY_MS)
            }
        }
    }

    /** 1 回分の送信。batch が一杯だったら true を返す。 */
    @Throws(Offline::class)
    internal suspend fun pass(): Boolean {
        // Skipped passes leave pending and error as they were.
        if (!prefs.devStats || prefs.offline || !loggedIn()) {
            // 送信しない: enabled だけ更新する
            _state.value = _state.value.copy(enabled = prefs.devStats)
            return false
        }
        val batch = store.unsent(BATCH)
        _state.value = _state.value.copy(enabled = true, pending = batch.size)
        if (batch.isEmpty()) return false
        // 自分の Lauma デバイス（PERSON 以外）の NID の Sight だけを送る。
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

        /** 定常の送信間隔。 */
        const val EVERY_MS = 10L * 60_000

        /** batch が一杯だったときの次の送信までの間隔。 */
        const val BACKLOG_GAP_MS = 5_000L

        /** 1 回に送る最大件数。 */
        const val BATCH = 200

        /** 初回送信までの待ち。 */
        const val SETTLE_MS = 30_000L

        /** scope 内で拾われなかった例外をログに残す。 */
        val failSafe = CoroutineExceptionHandler { _, throwable ->
            Log.w(TAG, "sighting upload stopped", throwable)
        }
    }
}
