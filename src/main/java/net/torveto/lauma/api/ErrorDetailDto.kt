package net.torveto.lauma.api

import kotlinx.serialization.Serializable

/** The server's error detail: code and message. */
@Serializable
data class ErrorDetailDto(
    /** Error code. */
    val code: String? = null,
    /** Error description. */
    val message: String? = null,
)
