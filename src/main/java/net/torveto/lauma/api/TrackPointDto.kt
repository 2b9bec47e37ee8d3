/*
 * Holds one serializable track sample, in which timestamp, latitude and longitude are required.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so input without them still decodes, and speed uses the key
 * speed_kmh.
 */
@Serializable
data class TrackPointDto(
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double? = null,
    @SerialName("speed_kmh") val speedKmh: Double? = null,
    val sats: Int? = null,
    val src: String? = null,
)
