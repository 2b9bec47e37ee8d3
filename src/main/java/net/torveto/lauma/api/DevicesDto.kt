/*
 * Holds a required timestamp plus device and channel lists, each empty when omitted.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class DevicesDto(
    val now: Long,
    val devices: List<DeviceDto> = emptyList(),
    val channels: List<String> = emptyList(),
)
