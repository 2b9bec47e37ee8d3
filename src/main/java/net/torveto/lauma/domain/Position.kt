package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/**
 * A position the user can see: where a node was, its display values, and whether it is stale.
 */
@Serializable
data class Position(
    val latLon: LatLon,
    val altM: Double?,
    val timestamp: Long,
    val ageS: Long,
    val speedKmh: Double?,
    val courseDeg: Double?,
    val sats: Int?,
    val stale: Boolean,
    val snr: Double?,
    val hops: Int?,
)
