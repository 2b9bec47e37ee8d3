/*
 * Serializable profile holding a username, channels, trackers, creation time and origin.
 */
package net.torveto.lauma.domain.standalone

import kotlinx.serialization.Serializable

@Serializable
data class StandaloneProfile(
    val version: Int = STANDALONE_PROFILE_VERSION,
    val username: String,
    val channels: List<StandaloneChannel>,
    val trackers: List<StandaloneTracker>,
    val createdAt: Long,
    val origin: Origin,
)
