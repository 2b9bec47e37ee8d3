/*
 * Result record whose fields all default to null, and whose serialized key node_id fills nodeId.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdoptResultDto(
    val name: String? = null,
    val channel: String? = null,
    @SerialName("node_id") val nodeId: Long? = null,
)
