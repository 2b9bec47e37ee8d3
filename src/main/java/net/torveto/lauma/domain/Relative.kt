package net.torveto.lauma.domain

/** A spot described from *here*: how far, along which compass point. */
data class Relative(
    val distanceM: Double,
    val bearingDeg: Double,
) {
    /**
     * Computed on every read from bearingDeg, so it never goes stale.
     */
    val point: CompassPoint get() = compassPoint(bearingDeg)
}
