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
        now - timestamp > STALE_S,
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

/** Sightings older than this many seconds count as stale. */
const val STALE_S = 600L

/**
 * Applies live sightings to the known devices. A sighting only wins if it is
 * not older than the position the device already has.
 */
fun List<Device>.withSightings(sightings: Map<Long, Sighting>, now: Long): List<Device> = map { device ->
    val s = sightings[device.nodeId] ?: return@map device
    // The comparison is strict, so a sighting with the same timestamp as the stored position still
    // replaces it. A device without a position counts as timestamp 0.
    if ((device.position?.timestamp ?: 0L) > s.timestamp) return@map device
    device.copy(
        position = s.toPosition(now),
        battery = s.toBattery() ?: device.battery,
        lastSeen = s.timestamp,
        hops = s.hops ?: device.hops,
    )
}

/** A device we only know from a sighting; falls back to the node's hex id when no usable name is given. */
fun strangerDevice(sighting: Sighting, name: String?, now: Long): Device = Device(
    sighting.nodeId,
    nodeHex(sighting.nodeId),
    name?.takeIf { !it.isBlank() } ?: nodeHex(sighting.nodeId),
    DeviceKind.NODE,
    "#3f7fb5",
    false,
    sighting.channel,
    sighting.lauma,
    sighting.timestamp,
    sighting.hops,
    sighting.toPosition(now),
    sighting.toBattery(),
    null,
    config = null,
)

/** Keeps only sightings heard on one of the given channels; no channels means none. */
fun Map<Long, Sighting>.ours(channels: Collection<String>): Map<Long, Sighting> {
    if (channels.isEmpty()) return emptyMap()
    val allowed = channels.toSet()
    // Sightings without a channel are always dropped.
    return filterValues { it.channel != null && it.channel in allowed }
}

/** Node id as "!" followed by at least eight hex digits. */
fun nodeHex(nodeId: Long): String = "!" + nodeId.toString(16).padStart(8, '0')

/** Cloud points win on equal timestamps; the result is sorted by time. */
fun mergeTracks(cloud: List<TrackPoint>, heard: List<TrackPoint>): List<TrackPoint> {
    // With one side empty, the other list is returned as given, not sorted.
    if (heard.isEmpty()) return cloud
    if (cloud.isEmpty()) return heard
    // Example: cloud at 10, heard at 10 and 20 gives cloud 10, heard 20.
    val seen = cloud.mapTo(LinkedHashSet()) { it.timestamp }
    return (cloud + heard.filter { it.timestamp !in seen }).sortedBy { it.timestamp }
}
