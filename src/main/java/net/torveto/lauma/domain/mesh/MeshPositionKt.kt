@file:JvmName("MeshPositionKt")

package net.torveto.lauma.domain.mesh

/**
 * Normal (non-Lauma) mesh nodes report their location as a Meshtastic
 * Position (portnum 3), all fields optional. Read by tag:
 *
 * | # | field            | wire    | we |
 * |---|------------------|---------|----|
 * | 1 | latitude_i       | sfixed32| used (÷1e7) |
 * | 2 | longitude_i      | sfixed32| used (÷1e7) |
 * | 3 | altitude         | int32 m | used |
 * | 4 | time             | fixed32 | epoch used as a clock anchor |
 * | 15| ground_speed     | uint32 m/s | used (→ km/h) |
 * | 16| ground_track     | uint32 1e-5° | used (÷1e5 → °) |
 * | 19| sats_in_view     | uint32  | used |
 */

// Position (portnum 3) field numbers.
private const val POS_LAT = 1            // sfixed32, lat * 1e-7
/**
 * Each constant is a protobuf field tag. The scaling noted beside it is applied in
 * decodeMeshPosition.
 */
private const val POS_LON = 2            // sfixed32, lon * 1e-7
private const val POS_ALT = 3            // int32, metres
private const val POS_TIME = 4           // fixed32, epoch seconds
private const val POS_GROUND_SPEED = 15  // uint32, m/s
private const val POS_GROUND_TRACK = 16  // uint32, 1e-5 deg
private const val POS_SATS = 19          // uint32, satellites in view

/**
 * Decode a Meshtastic [Position] payload. Returns null only when latitude or
 * longitude is missing or both zero (the "no fix" sentinel) — everything else
 * is optional.
 */
internal fun decodeMeshPosition(payload: ByteArray): MeshPosition? {
    val f = parse(payload)
    // The value is signed, so southern and western fixes are negative. For example, -338000000
    // becomes -33.8°.
    val latI = f.sfixed32OrNull(POS_LAT) ?: return null
    val lonI = f.sfixed32OrNull(POS_LON) ?: return null
    // Only the exact pair 0,0 is rejected. A fix with just a zero latitude (on the equator) or
    // just a zero longitude is kept.
    if (latI == 0 && lonI == 0) return null
    return MeshPosition(
        lat = latI / 1e7,
        lon = lonI / 1e7,
        altM = f.int32OrNull(POS_ALT),
        time = f.fixed32OrNull(POS_TIME)?.takeIf { it > 0L },
        sats = f.uintOrNull(POS_SATS)?.toInt(),
        speedKmh = f.uintOrNull(POS_GROUND_SPEED)?.let { (it * 3.6).toInt() },
        courseDeg = f.uintOrNull(POS_GROUND_TRACK)?.let { (it / 1e5).toInt() },
    )
}
