/*
 * Holds a mesh status snapshot decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only now has no default, so the JSON must contain it. Each other key falls back to its default
 * when absent: last_packet_age_s becomes null, the window minutes become 180, 120 and 60, and the
 * counts and cloud_link become zero or false.
 */
@Serializable
data class MeshDto(
    val now: Long,
    @SerialName("nodes_online") val nodesOnline: Int = 0,
    @SerialName("nodes_total") val nodesTotal: Int = 0,
    @SerialName("infra_online") val infraOnline: Int = 0,
    @SerialName("infra_total") val infraTotal: Int = 0,
    @SerialName("infra_window_min") val infraWindowMin: Int = 180,
    @SerialName("positions_cloud") val positionsCloud: Int = 0,
    @SerialName("positions_window_min") val positionsWindowMin: Int = 120,
    @SerialName("gateways_online") val gatewaysOnline: Int = 0,
    @SerialName("trackers_online") val trackersOnline: Int = 0,
    @SerialName("cloud_link") val cloudLink: Boolean = false,
    @SerialName("last_packet_age_s") val lastPacketAgeS: Long? = null,
    @SerialName("online_window_min") val onlineWindowMin: Int = 60,
)
