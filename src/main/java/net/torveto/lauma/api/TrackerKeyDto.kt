/*
 * Pairs a serializable node id with its adopt key under snake_case JSON names.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * node_id is required, while adopt_key may be missing and then takes its default.
 */
@Serializable
data class TrackerKeyDto(
    @SerialName("node_id") val nodeId: Long,
    @SerialName("adopt_key") val adoptKey: String = "",
)
