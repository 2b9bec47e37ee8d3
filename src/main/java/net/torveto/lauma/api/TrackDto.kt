/*
 * A node's track, keyed by node_id; missing points decode as empty.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TrackDto(
  @SerialName("node_id") val nodeId: Long,
  val points: List<TrackPointDto> = emptyList(),
)
