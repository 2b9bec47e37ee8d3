package net.torveto.lauma.domain

/**
 * One node's current state.
 */
data class Sighting(
    val nodeId: Long,

    val timestamp: Long,

    val lat: Double,
    val lon: Double,
    val altM: Int?,

    val speedKmh: Int?,
    val courseDeg: Int?,

    val sats: Int?,

    val batteryPercent: Int?,

    val volts: Double?,

    val charging: Boolean,

    /** Received SNR. */
    val snr: Double?,

    /** Hops away. */
    val hops: Int?,

    val packetId: Long,

    /** True for LAUMA nodes. */
    val lauma: Boolean,

    /** The reporting node's channel name, or null when not known. */
    val channel: String? = null,

    /** Range in metres as reported by the source, or null when not known. */
    val rangeM: Int? = null,
) {
    /**
     * Built on each read from lat and lon.
     */
    val latLon: LatLon get() = LatLon(lat, lon)

    /** This sighting as a [Position]; stale once older than 600 time units. */
    fun toPosition(now: Long): Position = Position(
        latLon,
        altM?.toDouble(),
        timestamp,
        now - timestamp,
        speedKmh?.toDouble(),
        courseDeg?.toDouble(),
        sats,
        now - timestamp > 600L,
        snr,
        hops,
    )

    /**
     * Charging alone gives no Battery; one of the two readings must be present.
     */
    fun toBattery(): Battery? =
        if (batteryPercent == null && volts == null) null
        else Battery(batteryPercent, volts, charging)
}
