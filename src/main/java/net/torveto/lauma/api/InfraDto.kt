/*
 * Holds one node record that kotlinx.serialization encodes to and decodes from JSON, mapping
 * snake_case keys onto camelCase properties.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only nodeId, nodeHex and name have no default, so JSON missing any of them fails to decode;
 * other absent keys become null, or false for charging and remoteManaged.
 */
@Serializable
data class InfraDto(
    @SerialName("node_id") val nodeId: Long,
    @SerialName("node_hex") val nodeHex: String,
    val name: String,
    val status: String? = null,
    @SerialName("age_s") val ageS: Long? = null,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    val voltage: Double? = null,
    val charging: Boolean = false,
    @SerialName("last_snr") val lastSnr: Double? = null,
    @SerialName("last_hops") val lastHops: Int? = null,
    @SerialName("remote_managed") val remoteManaged: Boolean = false,
    val lat: Double? = null,
    val lon: Double? = null,
)
