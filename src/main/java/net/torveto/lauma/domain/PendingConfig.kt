package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/**
 * A config ask for a tracker that has not been confirmed yet. Each write is counted, and resends
 * are spaced by [OFFLINE_RESEND_S]. After [OFFLINE_MAX_ATTEMPTS] unacknowledged writes the ask
 * gives up.
 */
@Serializable
data class PendingConfig(
    val nodeId: Long,
    val intervalS: Int,
    val gpsAlwaysOn: Boolean,
    val debug: Boolean,
    /** Time of the ask. */
    val askedAt: Long,
    /** Writes sent for the current value; capped at [OFFLINE_MAX_ATTEMPTS]. */
    val attempts: Int = 0,
    /** Time of the last write, null before the first one. */
    val lastTryAt: Long? = null,
    /** Time of the acknowledgement; null while none has arrived. */
    val ackedAt: Long? = null,
    /** Packet id of the last write. */
    val lastPacketId: Long? = null,
    /** Reason of the last failure, if any. */
    val lastError: String? = null,
    /**
     * Whether this ask is mirrored from a cloud config. While such a row is not acked, only its
     * radio leg is laid over the cloud config.
     */
    val mirrored: Boolean = false,
) {
    /**
     * Each call counts one write, even without a packet id, and overwrites the last packet id with
     * null when none is given. With 19 attempts, one more call reaches 20, so wants turns false
     * and, without an ack, givenUp turns true.
     */
    fun sent(at: Long, packetId: Long? = null): PendingConfig = copy(
        attempts = attempts + 1,
        lastTryAt = at,
        lastPacketId = packetId,
        // A new write clears the previous failure reason.
        lastError = null,
    )

    /**
     * The attempt count is kept, but a set ackedAt alone makes wants false and givenUp false, even
     * at 20 attempts.
     */
    fun acked(at: Long): PendingConfig = copy(ackedAt = at, lastError = null)

    /**
     * Neither attempts nor lastTryAt changes, so the next resend is still timed from the last
     * write, e.g. lastTryAt 100 makes the ask due again at 120.
     */
    fun failed(reason: String): PendingConfig = copy(lastError = reason)

    /** Whether another write is due: not acked, attempts left, and the resend interval has passed. */
    fun wants(now: Long): Boolean = ackedAt == null && attempts < OFFLINE_MAX_ATTEMPTS &&
        (lastTryAt == null || now - lastTryAt >= OFFLINE_RESEND_S)

    /** All attempts are spent and no ack arrived. */
    val givenUp: Boolean get() = ackedAt == null && attempts >= OFFLINE_MAX_ATTEMPTS

    /**
     * True when [cloud] already carries this proposal; a mirrored row additionally needs the cloud
     * config to be synced, unless the ask has given up.
     */
    fun settled(cloud: TrackerConfig?): Boolean =
        matches(cloud) && (!mirrored || cloud!!.synced || givenUp)

    /** True when [config] has the same interval, GPS and debug settings as this ask. */
    fun matches(config: TrackerConfig?): Boolean = config != null &&
        config.intervalS == intervalS &&
        config.gpsAlwaysOn == gpsAlwaysOn &&
        config.debug == debug

    /** This ask as a tracker config, with ages measured from [now]. */
    fun asTrackerConfig(now: Long): TrackerConfig = TrackerConfig(
        nodeId,
        intervalS,
        gpsAlwaysOn,
        debug,
        ackedAt != null,
        attempts,
        OFFLINE_MAX_ATTEMPTS,
        givenUp,
        lastTryAt?.let { now - it },
        ackedAt?.let { now - it },
        lastError,
    )

    /** The delivery state of this ask, with the last write's age measured from [now]. */
    fun asRadioLeg(now: Long): RadioLeg = RadioLeg(
        attempts,
        OFFLINE_MAX_ATTEMPTS,
        lastTryAt?.let { now - it },
        lastError,
    )
}
