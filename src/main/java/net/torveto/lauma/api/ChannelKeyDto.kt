package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A channel entry: its name and its Base64-encoded pre-shared key,
 * empty when no key is given.
 */
@Serializable
data class ChannelKeyDto(
    val name: String,
    @SerialName("psk_b64") val pskB64: String = "",
)
