package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/**
 * The tracker's configuration and sync status. Times are kept as ages in seconds.
 */
@Serializable
data class TrackerConfig(
    val nodeId: Long,
    val intervalS: Int,
    val gpsAlwaysOn: Boolean,
    val debug: Boolean,
    val synced: Boolean,
    /** Transmission attempts made and their ceiling. */
    val attempts: Int,
    val maxAttempts: Int,
    /** Retries have stopped. */
    val gaveUp: Boolean,
    /** Seconds since the last attempt, or null. */
    val lastTryAgeS: Long?,
    val confirmedAgeS: Long?,
    /** The error behind the last failed attempt, or null. */
    val lastError: String?,
    /** The radio leg's state, when present. */
    val radio: RadioLeg? = null,
) {
    /** Where on the ladder the sync currently stands. */
    val state: SyncState
        get() = when {
            // Checked first, so a synced config reads CONFIRMED even when gaveUp is also set.
            synced -> SyncState.CONFIRMED
            gaveUp -> SyncState.GAVE_UP
            // Reached only when neither synced nor given up; any nonzero attempt count falls to
            // WAITING.
            attempts == 0 -> SyncState.QUEUED
            else -> SyncState.WAITING
        }
}
