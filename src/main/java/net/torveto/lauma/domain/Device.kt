package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/**
 * A LAUMA device as the app knows it. Any node is represented; [isLauma] marks nodes running
 * LAUMA firmware.
 */
@Serializable
data class Device(
    val nodeId: Long,
    val hex: String?,
    val name: String,
    val kind: DeviceKind,
    val colour: String,
    val adopted: Boolean,
    val channel: String?,
    val isLauma: Boolean,
    /** Last-heard time, epoch seconds. Null if never heard from. */
    val lastSeen: Long?,
    /** Hop distance. Null if unknown. */
    val hops: Int?,
    val position: Position?,
    val battery: Battery?,
    /** Packet-loss percent; null if unknown. */
    val lossPercent: Double?,
    /** Whether the node's position comes from a GPS fix. Null when unknown. */
    val hasFix: Boolean? = null,
    val config: TrackerConfig?,
) {
    /** [DeviceKind.letter] for non-node kinds; for a node, its name's first letter. */
    val letter: String get() = if (kind == DeviceKind.NODE) name.firstOrNull()?.toString()?.uppercase() ?: "•" else kind.letter

    /** True only when the node is known to have no GPS fix. */
    val noFix: Boolean get() = hasFix == false

    /** Seconds since last heard, or null if never heard. */
    fun ageS(now: Long): Long? = lastSeen?.let { now - it }

    /** Dead = never heard, or silent for over an hour. */
    fun isDead(now: Long): Boolean = ageS(now)?.let { it > DEAD_S } ?: true

    /** Quiet = silent for over 10 min but not yet dead (an hour). */
    fun isQuiet(now: Long): Boolean = ageS(now)?.let { it > QUIET_S && it <= DEAD_S } ?: false

    /** An adopted LAUMA device; only these are configurable. */
    val isConfigurable: Boolean get() = adopted && isLauma

    /**
     * Both thresholds are in seconds and compared with now minus lastSeen. isQuiet and isDead
     * split the ages between them only while QUIET_S stays below DEAD_S.
     */
    companion object {
        /**
         * Bounds are exclusive. An age of 600 is not yet quiet, 601 is. A negative age, from
         * lastSeen later than now, is neither quiet nor dead.
         */
        const val QUIET_S = 600L
        /**
         * An age of exactly 3600 still counts as quiet. Dead starts at 3601.
         */
        const val DEAD_S = 3600L
    }
}
