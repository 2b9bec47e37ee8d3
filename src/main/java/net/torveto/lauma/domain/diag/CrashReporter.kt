package net.torveto.lauma.domain.diag

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.Prefs

/**
 * Sends stored crash reports to the server.
 *
 * The first pass runs [SETTLE_MS] after [start], then one every [EVERY_MS].
 */
class CrashReporter(
    private val store: CrashStore,
    private val sink: CrashSink,
    private val prefs: Prefs,
    // By default a supervised scope on the shared background pool; anything
    // that ends it is logged by [failSafe].
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + failSafe),
) {
    /**
     * Each call launches another loop on the scope.
     */
    fun start() {
        scope.launch {
            delay(SETTLE_MS)
            while (isActive) {
                // A failed pass is logged and the timer keeps going.
                try {
                    pass()
                } catch (e: Throwable) {
                    // Errors from the store or the sink land here, and the next pass still runs
                    // EVERY_MS later.
                    Log.w(TAG, "crash upload failed", e)
                }
                delay(EVERY_MS)
            }
        }
    }

    /**
     * Uploads every pending report, unless crash reporting is off or the app is
     * offline. Stops at the first report that is declined or fails, and keeps it.
     *
     * Returns how many were uploaded.
     */
    internal suspend fun pass(): Int {
        // This runs before the settings checks, so unreadable files are deleted even while
        // reporting is off or offline.
        val pending = store.pending()
        if (pending.isEmpty()) return 0
        if (!prefs.crashReports) {
            Log.d(TAG, "holding ${pending.size} report(s): crash reporting is off")
            return 0
        }
        if (prefs.offline) {
            Log.d(TAG, "holding ${pending.size} report(s): offline mode")
            return 0
        }
        var sent = 0
        // Reports come oldest first, so a stop leaves the unsent tail in place and the next pass
        // retries from the same report.
        for (report in pending) {
            try {
                // Declined: keep the report and stop the pass.
                if (!sink.uploadCrash(report)) {
                    Log.w(TAG, "crash upload declined; keeping ${report.id}")
                    return sent
                }
            } catch (e: Throwable) {
                Log.w(TAG, "crash upload refused; keeping ${report.id}", e)
                return sent
            }
            // Deleted only once the upload has been accepted.
            store.delete(report.id)
            sent++
        }
        if (sent > 0) Log.i(TAG, "sent $sent crash report(s)")
        return sent
    }

    private companion object {
        const val TAG = "CrashReporter"
        const val SETTLE_MS = 60_000L
        /**
         * 30 * 60_000 = 1_800_000 ms, thirty minutes between passes.
         */
        const val EVERY_MS = 30 * 60_000L

        /** Logs whatever ends the reporting scope. */
        val failSafe =
            CoroutineExceptionHandler { _, throwable ->
                Log.w(TAG, "crash reporting stopped", throwable)
            }
    }
}
