/*
 * Serializable user record; id, username and role have no defaults, so decoding requires all
 * three.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(val id: Long, val username: String, val role: String)
