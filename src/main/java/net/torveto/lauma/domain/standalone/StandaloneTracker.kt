package net.torveto.lauma.domain.standalone

import kotlinx.serialization.Serializable

/** A tracker of a standalone profile: its node id and the channel it reports on. */
@Serializable
data class StandaloneTracker(val nodeId: Long, val channel: String)
