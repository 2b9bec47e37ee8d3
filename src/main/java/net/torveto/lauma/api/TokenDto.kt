/*
 * Decodes a session token with its expires_in lifetime and owning user.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TokenDto(
  val token: String,
  @SerialName("expires_in") val expiresIn: Long,
  val user: UserDto,
)
