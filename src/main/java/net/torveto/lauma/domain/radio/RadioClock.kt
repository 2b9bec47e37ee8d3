package net.torveto.lauma.domain.radio

import kotlin.math.abs
import net.torveto.lauma.domain.mesh.MeshEvent
import net.torveto.lauma.domain.nowSeconds

/**
 * Estimates how far a radio's clock is from ours, using the `rx_time` stamps of
 * the packets it sends us.
 *
 * Each packet gives `rx_time − now` as an estimate of the offset. The largest
 * estimate seen is taken as the best reading.
 *
 * The offset of each radio is remembered in [store], so that the first sync
 * after a relaunch already has one.
 */
class RadioClock(
    /**
     * Where the remembered offsets live. Null: nothing is remembered.
     */
    private val store: ClockOffsets? = null,
    private val now: () -> Long = ::nowSeconds,
) {
    /**
     * The largest estimate from the current window, and the one from the
     * window before it.
     */
    private var current: Long? = null
    private var previous: Long? = null

    /** What [timeOf] reads. */
    @Volatile
    var offset: Long? = null
        private set

    private var windowStart = 0L
    private var radio: String? = null
    private var saved: Long? = null
    private var savedAt = 0L

    /** Switch radios: re-seed from our memory of *this* one (if it is fresh). */
    fun bind(address: String?) {
        radio = address
        current = null
        previous = null
        offset = null
        saved = null
        savedAt = 0
        windowStart = now()
        val remembered = address
            ?.let { store?.clockOffsets?.find { e -> e.radio == it } }
            ?.takeIf { now() - it.at <= STALE_S }
            ?: return
        // The remembered offset takes part only as previous, so it lasts until the first roll,
        // five minutes after binding.
        previous = remembered.seconds
        saved = remembered.seconds
        savedAt = remembered.at
        offset = remembered.seconds
    }

    /** Feed a packet's [rxTime] into the reading. `0` or less means the radio knows no time. */
    fun observe(rxTime: Long) {
        // Such packets neither roll the window nor change the offset.
        if (rxTime <= 0) return
        val t = now()
        roll(t)
        // E.g. rxTime 1000 seen at now 990 gives +10, a radio ten seconds ahead.
        val estimate = rxTime - t
        current = current?.let { maxOf(it, estimate) } ?: estimate
        // current is non-null here; the MIN_VALUE sentinel only stands in for a missing previous,
        // so best is never Long.MIN_VALUE.
        val best = maxOf(current ?: Long.MIN_VALUE, previous ?: Long.MIN_VALUE)
        offset = best
        remember(best, t)
    }

    /**
     * When a packet heard at [rxTime] was sent: `rx − offset`, but never later
     * than [at].
     *
     * Without an offset, or when `rx − offset` lies more than a day before [at],
     * the radio's own time is used if it is within an hour of [at], otherwise [at].
     */
    fun timeOf(rxTime: Long, at: Long = now()): Long {
        if (rxTime <= 0) return at
        val offset = offset ?: return if (abs(rxTime - at) <= CLOCK_SLACK_S) rxTime else at
        val sent = rxTime - offset
        // A send cannot be later than when it was heard: rxTime 1000 with offset 10 gives 990,
        // returned as 980 if at is 980.
        if (sent > at) return at
        if (at - sent > MAX_BACKDATE_S) return if (abs(rxTime - at) <= CLOCK_SLACK_S) rxTime else at
        return sent
    }

    fun timeOf(packet: MeshEvent.Packet): Long = timeOf(packet.rxTime)

    /**
     * Start a new window once the current one is five minutes old. Its estimate
     * is carried over as [previous] only if the window started less than ten
     * minutes ago.
     */
    private fun roll(t: Long) {
        if (t - windowStart < WINDOW_S) return
        // A gap of ten minutes or more means current came from an old window, so it is dropped;
        // e.g. windowStart 0, t 700 leaves previous null.
        previous = if (t - windowStart >= 2 * WINDOW_S) null else current
        current = null
        windowStart = t
    }

    /**
     * Save [value] as this radio's offset, unless it is within two seconds of the
     * saved one or the last save was less than a minute ago.
     *
     * The newest entry goes first, replacing any older one for the same radio;
     * stale entries are dropped and at most [MAX_RADIOS] are kept.
     */
    private fun remember(value: Long, t: Long) {
        val address = radio ?: return
        val store = store ?: return
        val was = saved
        // With nothing remembered for this radio, the first estimate is saved at once.
        if (was != null && abs(value - was) < SAVE_SLACK_S) return
        if (was != null && t - savedAt < SAVE_EVERY_S) return
        saved = value
        savedAt = t
        // The newest entry goes first, so take keeps the most recent radios.
        store.clockOffsets = (listOf(ClockOffset(address, value, t)) + store.clockOffsets.filter { it.radio != address })
            .filter { t - it.at <= STALE_S }
            .take(MAX_RADIOS)
    }

    private companion object {
        const val CLOCK_SLACK_S = 60 * 60L              // a cold sync trusts the radio if it's within an hour
        const val MAX_BACKDATE_S = 24 * 60 * 60L        // and never back-dates a send more than a day
        const val WINDOW_S = 5 * 60L                    // one window to read an offset from
        const val STALE_S = 30 * 24 * 60 * 60L          // a month-old offset seeds no estimate
        const val SAVE_SLACK_S = 2L                     // drift hidden inside our own jitter: count it as ours
        const val SAVE_EVERY_S = 60L                    // talk to the store once a minute, not per catch-up packet
        const val MAX_RADIOS = 4
    }
}
