package net.torveto.lauma.domain.mesh

import kotlinx.serialization.Serializable

/**
 * A tracker's node number and its adoption key.
 */
@Serializable
data class TrackerKey(
    /** The tracker's mesh node number. */
    val nodeId: Long,

    /**
     * The tracker's 10-byte key, as 20 hex characters.
     */
    val adoptKey: String,
) {
    /** The raw 10-byte key, or null while [adoptKey] is not twenty hex characters. */
    fun key(): ByteArray? =
        if (adoptKey.length != 20) null
        else runCatching { ByteArray(ADOPT_KEY_LEN) { adoptKey.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
            .getOrNull()
}
