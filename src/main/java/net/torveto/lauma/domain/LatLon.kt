package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/**
 * A world coordinate.
 */
@Serializable
data class LatLon(val lat: Double, val lon: Double)
