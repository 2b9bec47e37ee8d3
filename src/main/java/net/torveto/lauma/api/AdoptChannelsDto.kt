/*
 * Wraps channel entries, and decodes a missing channels field as an empty list.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class AdoptChannelsDto(val channels: List<AdoptChannelDto> = emptyList())
