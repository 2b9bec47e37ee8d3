package net.torveto.lauma.domain.mesh

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.Serializable

/** One imported channel: its name and its PSK, kept as Base64. */
@Serializable
data class ChannelKey(val name: String, val pskB64: String) {
    /** The decoded key, or null when the string is not valid Base64. */
    @OptIn(ExperimentalEncodingApi::class)
    fun psk(): ByteArray? = runCatching { Base64.decode(pskB64) }.getOrNull()
}
