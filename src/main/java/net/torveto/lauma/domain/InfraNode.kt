package net.torveto.lauma.domain

/**
 * An infrastructure node as listed in the infra sheet.
 */
data class InfraNode(
    val nodeId: Long,
    val nodeHex: String,
    val name: String,
    val status: InfraStatus,
    val ageS: Long?,
    val batteryPercent: Int?,
    val volts: Double?,
    val charging: Boolean,
    val lastSnr: Double?,
    val lastHops: Int?,
    val remoteManaged: Boolean,
    // Map-pin position. Null ⇒ no pin position known.
    val latLon: LatLon?,
)
