package net.torveto.lauma.domain.mesh

/**
 * Lauma private payload contract, version 1.
 *
 * Decoding is little-endian.
 */

const val LAUMA_VERSION = 1

const val LAUMA_TYPE_POSREP = 1
const val POSREP_LEN = 18

const val FLAG_FIX = 0x01
const val FLAG_CHARGING = 0x02
const val FLAG_MOVING = 0x04
const val FLAG_ALERT = 0x08

/**
 * Version and type of a payload: from the first byte, low nibble = type,
 * high nibble = version.
 */
fun peekLaumaType(payload: ByteArray): Pair<Int, Int> {
    if (payload.isEmpty()) throw LaumaFormatException("empty payload")
    val hdr = payload[0].toInt() and 0xFF
    return Pair(hdr shr 4, hdr and 0x0F)
}

/** True for a current-version position report. */
fun isPosrep(payload: ByteArray): Boolean {
    if (payload.size < POSREP_LEN) return false
    val (version, type) = peekLaumaType(payload)
    return type == LAUMA_TYPE_POSREP && version == LAUMA_VERSION
}

/** Decode a current-version position report. Throws on a bad type, version or length. */
fun decodePosrep(payload: ByteArray): Posrep {
    if (payload.size < POSREP_LEN)
        throw LaumaFormatException("posrep needs $POSREP_LEN bytes, got ${payload.size}")
    val (version, type) = peekLaumaType(payload)
    if (type != LAUMA_TYPE_POSREP) throw LaumaFormatException("not a posrep (type $type)")
    if (version != LAUMA_VERSION)
        throw LaumaFormatException("unsupported payload version $version")

    val batt = payload[11].toInt() and 0xFF
    val volt = payload[12].toInt() and 0xFF
    return Posrep(
        i32(payload, 1) / 1e7,
        i32(payload, 5) / 1e7,
        i16(payload, 9),
        if (batt == 0xFF) null else batt,
        if (volt != 0) volt / 20.0 else null,
        payload[13].toInt() and 0xFF,
        payload[14].toInt() and 0xFF,
        payload[15].toInt() and 0xFF,
        payload[16].toInt() and 0xFF,
        (payload[17].toInt() and 0xFF) * 2,
    )
}

private fun i32(b: ByteArray, at: Int): Int =
    (b[at].toInt() and 0xFF) or
            ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or
            (b[at + 3].toInt() shl 24)

private fun i16(b: ByteArray, at: Int): Int =
    ((b[at].toInt() and 0xFF) or (b[at + 1].toInt() shl 8)).toShort().toInt()
