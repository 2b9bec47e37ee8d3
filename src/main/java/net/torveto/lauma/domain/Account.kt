/*
 * Immutable serializable account record bundling identity, role, channel lists, map tile layers
 * and a per-message byte limit.
 */
package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/**
 * During kotlinx decoding, fields with defaults may be absent and then take those defaults, such
 * as 200 bytes; all others are required.
 */
@Serializable
data class Account(
    val id: Long,
    val username: String,
    val role: String,
    val channels: List<String>,
    val trackedChannels: List<String> = emptyList(),
    val base: LatLon,
    val tileLayers: List<TileLayer>,
    val defaultLayer: String,
    val sharedChannels: List<SharedChannel> = emptyList(),
    val messageMaxBytes: Int = 200,
)
