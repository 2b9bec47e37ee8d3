/*
 * Serializable record of a shared channel; a missing description decodes as null.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class SharedChannelDto(
    val id: Long,
    val name: String,
    val description: String? = null,
)
