package net.torveto.lauma.domain

/** A position observed over time — the basis of a track. */
data class TrackPoint(
    val latLon: LatLon,
    /** Epoch seconds. */
    val timestamp: Long,
    /** Km/h; null if unknown. */
    val speedKmh: Double?,
)
