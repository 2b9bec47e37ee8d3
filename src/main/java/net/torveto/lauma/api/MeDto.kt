/*
 * Holds an account record decoded from JSON by kotlinx.serialization, with SerialName mapping
 * snake_case keys onto the Kotlin properties.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.torveto.lauma.domain.LatLon

/**
 * Keys with defaults may be absent from the JSON, but id, username, role, base and default_layer
 * have none, so decoding fails when any of them is missing.
 */
@Serializable
data class MeDto(
    val id: Long,
    val username: String,
    val role: String,
    val channels: List<String> = emptyList(),
    @SerialName("tracked_channels") val trackedChannels: List<String>? = null,
    @SerialName("shared_channels") val sharedChannels: List<SharedChannelDto> = emptyList(),
    @SerialName("message_max_bytes") val messageMaxBytes: Int? = null,
    val base: LatLon,
    @SerialName("tile_layers") val tileLayers: List<TileLayerDto> = emptyList(),
    @SerialName("default_layer") val defaultLayer: String,
)
