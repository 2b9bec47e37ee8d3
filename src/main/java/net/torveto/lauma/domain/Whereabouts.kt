package net.torveto.lauma.domain

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the last known position in memory, with the instant it was taken.
 */
class Whereabouts {
    /** One fix and the instant it was taken (epoch seconds) — freshness is judged on read, not stored. */
    data class Fix(val at: LatLon, val seconds: Long)

    /**
     * Null means no fix yet, or cleared.
     */
    private val _fix = MutableStateFlow<Fix?>(null)

    /** Lay down a sighting ([seconds] defaults to now). */
    fun sighted(at: LatLon, seconds: Long = nowSeconds()) {
        /**
         * Overwrites any earlier fix; a future stamp is still stored, but recent() rejects it.
         */
        _fix.value = Fix(at, seconds)
    }

    /**
     * The sighting if still recent enough — within [maxAgeS] of [now]; null otherwise (or with
     * none). A fix from the future (negative age) doesn't pass either.
     */
    fun recent(now: Long, maxAgeS: Long = FRESH_S): LatLon? =
        _fix.value?.takeIf { now - it.seconds in 0..maxAgeS }?.at

    /**
     * The range to one [sighting], in whole meters — or null when the sighting is not direct
     * (hops other than 0, or unknown) or there is no fresh mark.
     */
    fun rangeTo(sighting: Sighting, now: Long): Int? {
        if (sighting.hops != 0) return null
        // Default FRESH_S window applies: with now = 1000, a fix at 880 passes and one at 879
        // doesn't.
        val here = recent(now) ?: return null
        return distanceM(here, sighting.latLon).roundToInt()
    }

    /** Forget the mark. */
    fun clear() {
        _fix.value = null
    }

    companion object {
        /** Default maximum age, in seconds, for [recent]. */
        const val FRESH_S = 120L
    }
}
