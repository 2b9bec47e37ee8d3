/*
 * Holds one channel name as a kotlinx-serializable value.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class AdoptChannelDto(val name: String)
