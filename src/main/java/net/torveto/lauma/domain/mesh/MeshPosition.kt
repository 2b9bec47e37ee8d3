package net.torveto.lauma.domain.mesh

/**
 * Coordinates are decimal degrees; every other field stays null when the node omitted it.
 */
internal data class MeshPosition(
    val lat: Double,
    val lon: Double,
    val altM: Int?,
    val time: Long?,  // the node's reported fix time, epoch seconds, if set
    val sats: Int?,
    val speedKmh: Int?,
    val courseDeg: Int?,
)
