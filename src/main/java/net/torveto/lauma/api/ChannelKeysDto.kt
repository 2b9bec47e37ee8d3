/*
 * Serializable wrapper holding a list of channel key entries.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

/**
 * An absent channels field decodes to an empty list.
 */
@Serializable
data class ChannelKeysDto(
    val channels: List<ChannelKeyDto> = emptyList()
)
