package net.torveto.lauma.domain

import kotlinx.coroutines.flow.Flow

/**
 * Where received positions live, keyed by node id.
 */
interface PositionStore {
    /** The latest sighting per node. */
    fun latest(): Flow<Map<Long, Sighting>>

    /**
     * Stores one sighting under its node id.
     */
    suspend fun record(sighting: Sighting)

    /** Sightings not yet forwarded, at most [limit]. */
    suspend fun unsent(limit: Int): List<Sighting>

    /** Acknowledge forwarded sightings. */
    suspend fun markSent(sightings: List<Sighting>)

    /** A node's track since [since]. */
    suspend fun track(nodeId: Long, since: Long): List<Sighting>

    suspend fun countSince(since: Long): Int

    /** Drops what is older than [cutoff]. */
    suspend fun prune(cutoff: Long)

    /**
     * Drops every sighting, unlike prune, which keeps those not older than the cutoff.
     */
    suspend fun clear()
}
