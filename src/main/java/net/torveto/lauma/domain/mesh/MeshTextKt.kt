@file:JvmName("MeshTextKt")

package net.torveto.lauma.domain.mesh

import kotlin.random.Random

/**
 * Decode a plain-text message (portnum 1 `TEXT_MESSAGE_APP`) — the payload is
 * raw UTF-8. Returns null for an empty or blank body.
 */
internal fun decodeMeshText(payload: ByteArray): String? {
    if (payload.isEmpty()) return null
    // Malformed UTF-8 is decoded with replacement characters instead of throwing. Surrounding
    // whitespace is stripped.
    val text = payload.decodeToString().trim()
    return text.takeIf { it.isNotEmpty() }
}

/**
 * Build the bytes of a text message (portnum 1) broadcast to every node on
 * [channel], carrying packet [id].
 */
internal fun textPacket(
    text: String,
    channel: Int,
    id: Long = newPacketId(),
): ByteArray = meshPacket(BROADCAST, PORT_TEXT, text.encodeToByteArray(), id, channel)

/**
 * A fresh non-zero mesh packet id in the uint32 range.
 */
internal fun newPacketId(): Long = Random.nextLong(1L, 0x1_0000_0000L)
