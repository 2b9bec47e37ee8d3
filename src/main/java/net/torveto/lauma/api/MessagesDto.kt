/*
 * Serializable wrapper for a list of messages; when the field is absent, decoding gives an empty
 * list.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class MessagesDto(val messages: List<MessageDto> = emptyList())
