package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/** A shared channel with an optional description. */
@Serializable
data class SharedChannel(
    val id: Long,
    val name: String,
    val description: String? = null,
)
