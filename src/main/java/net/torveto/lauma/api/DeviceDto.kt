/*
 * Holds one device record decoded from JSON, mapping snake_case keys through @SerialName and
 * nesting position, battery and config objects.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only nodeId and name have no default, so a payload missing either fails to decode; any other
 * absent key becomes null or false.
 */
@Serializable
data class DeviceDto(
    @SerialName("node_id") val nodeId: Long,
    val hex: String? = null,
    val name: String,
    val kind: String? = null,
    val colour: String? = null,
    val adopted: Boolean = false,
    val channel: String? = null,
    @SerialName("is_lauma") val isLauma: Boolean = false,
    @SerialName("last_seen") val lastSeen: Long? = null,
    val snr: Double? = null,
    val rssi: Double? = null,
    val hops: Int? = null,
    val position: PositionDto? = null,
    val battery: BatteryDto? = null,
    @SerialName("loss_pct") val lossPct: Double? = null,
    val fix: Boolean? = null,
    val config: ConfigDto? = null,
)
