package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/** Read position for one channel. */
@Serializable
data class ChannelRead(
    val channel: String? = null,
    val ts: Long,
)
