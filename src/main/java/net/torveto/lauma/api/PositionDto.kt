package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A read-only position object.
 */
@Serializable
data class PositionDto(
    val lat: Double,
    val lon: Double,
    val alt: Double? = null,
    val ts: Long,
    @SerialName("age_s") val ageS: Long,
    @SerialName("speed_kmh") val speedKmh: Double? = null,
    @SerialName("course_deg") val courseDeg: Double? = null,
    val sats: Int? = null,
    val src: String? = null,
    val snr: Double? = null,
    val rssi: Double? = null,
    val hops: Int? = null,
    val stale: Boolean = false,
)
