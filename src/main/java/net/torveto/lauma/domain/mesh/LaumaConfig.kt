package net.torveto.lauma.domain.mesh

/**
 * Config provisioning, version 1.
 */

const val LAUMA_TYPE_CONFIG = 2
const val LAUMA_TYPE_ACK = 3
const val LAUMA_TYPE_CONFIG_SIGNED = 8
const val CONFIG_LEN = 8
const val CONFIG_SIGNED_LEN = 12

const val CONFIG_FLAG_GPS_ALWAYS_ON = 1
const val CONFIG_FLAG_WANT_ACK = 2
const val CONFIG_FLAG_DEBUG = 4

const val ADOPT_KEY_LEN = 10
const val CONFIG_HOP_LIMIT = 7
const val CONFIG_TX_POWER_DBM = 22

// Firmware's enforced bounds.
private const val FW_MIN_INTERVAL_S = 10
private const val FW_MAX_INTERVAL_S = 65535

// Domain tag appended to the adoption key to form the AES key.
private val ADOPT_KEY_TAG = "LAUMA1".encodeToByteArray()
private val CONFIG_MAGIC = "LCF1".encodeToByteArray()

/** Build a plain config packet. `intervalS` is clamped to the firmware's bounds. */
fun encodeConfig(
    intervalS: Int,
    gpsAlwaysOn: Boolean = false,
    wantAck: Boolean = true,
    hopLimit: Int = CONFIG_HOP_LIMIT,
    txPowerDbm: Int = CONFIG_TX_POWER_DBM,
    debug: Boolean = false,
): ByteArray {
    val s = intervalS.coerceIn(FW_MIN_INTERVAL_S, FW_MAX_INTERVAL_S)
    var flags = 0
    if (wantAck) flags = flags or CONFIG_FLAG_WANT_ACK
    if (gpsAlwaysOn) flags = flags or CONFIG_FLAG_GPS_ALWAYS_ON
    if (debug) flags = flags or CONFIG_FLAG_DEBUG
    return byteArrayOf(
        laumaHeader(LAUMA_TYPE_CONFIG),
        (s and 0xFF).toByte(),
        (s shr 8 and 0xFF).toByte(),
        flags.toByte(),
        (hopLimit and 0xFF).toByte(),
        txPowerDbm.toByte(),
        0x00,
        0x00,
    )
}

/**
 * Seal a plain config packet under the mesh's [adoptKey], using the packet's
 * own CTR [nonce]. The sealed body is the LCF1 magic followed by the config
 * without its header byte.
 */
fun sealConfig(plain: ByteArray, adoptKey: ByteArray, nonce: ByteArray, aes: AesCtr): ByteArray {
    require(plain.size >= CONFIG_LEN && (plain[0].toInt() and 0x0F) == LAUMA_TYPE_CONFIG) { "not a config" }
    require(adoptKey.size == ADOPT_KEY_LEN) { "adoption key must be $ADOPT_KEY_LEN bytes" }
    require(nonce.size == 16) { "nonce must be the packet's 16-byte counter block" }
    val body = CONFIG_MAGIC + plain.copyOfRange(1, CONFIG_LEN) // drop the header byte
    return byteArrayOf(laumaHeader(LAUMA_TYPE_CONFIG_SIGNED)) +
        aes.apply(adoptKey + ADOPT_KEY_TAG, nonce, body)
}

/**
 * CTR counter block: the low 32 bits of the packet id at offset 0 and of the
 * sender id at offset 8, each little-endian, the rest zero.
 */
fun meshNonce(packetId: Long, fromNode: Long): ByteArray {
    val n = ByteArray(16)
    for (i in 0 until 4) {
        n[i] = (packetId shr (8 * i) and 0xFF).toByte()
        n[8 + i] = (fromNode shr (8 * i) and 0xFF).toByte()
    }
    return n
}

/** True if [payload]'s first byte is the version-1 `LAUMA_TYPE_ACK` header. */
fun isLaumaAck(payload: ByteArray): Boolean =
    payload.isNotEmpty() && (payload[0] == laumaHeader(LAUMA_TYPE_ACK))

// Header byte: version 1 in the high nibble, type in the low nibble.
private fun laumaHeader(type: Int): Byte = (type and 0x0F or 0x10).toByte()
