package net.torveto.lauma.domain.map

import net.torveto.lauma.domain.LatLon
import net.torveto.lauma.domain.distanceM

/**
 * Ground speed from positions over the last [WINDOW_MS]. It needs the fixes to
 * span [SETTLE_MS] before it gives a figure.
 */
class Pace(
    private val windowMs: Long = WINDOW_MS,
    private val settleMs: Long = SETTLE_MS,
) {
    private data class Fix(val at: LatLon, val ms: Long)

    private val fixes = ArrayDeque<Fix>()

    fun sample(at: LatLon, ms: Long) {
        /**
         * Drops a fix not later than the last one, so times strictly increase and the span is
         * never zero or negative.
         */
        if (fixes.lastOrNull()?.let { ms <= it.ms } == true) return
        fixes.addLast(Fix(at, ms))
        // Keep a fix older than the window so the span itself stays measurable.
        while (fixes.size > 2 && ms - fixes[1].ms >= windowMs) fixes.removeFirst()
    }

    /** Km/h over the window, null while there isn't yet a long enough span. */
    fun kmh(): Double? {
        val first = fixes.firstOrNull() ?: return null
        val last = fixes.last()
        val span = last.ms - first.ms
        if (span < settleMs) return null
        // Straight-line metres from first to last fix over ms, times 3600, gives km/h: 1000 m over
        // 360000 ms is 10 km/h.
        return distanceM(first.at, last.at) / span * 3600.0
    }

    /** Whether the speed is under [limitKmh]; true while there is no speed yet. */
    fun slowEnough(limitKmh: Double = SLOW_KMH): Boolean {
        // No figure yet counts as slow.
        val v = kmh() ?: return true
        return v < limitKmh
    }

    fun clear() {
        fixes.clear()
    }

    companion object {
        const val SLOW_KMH = 10.0

        const val WINDOW_MS = 3 * 60_000L
        const val SETTLE_MS = 60_000L
    }
}
