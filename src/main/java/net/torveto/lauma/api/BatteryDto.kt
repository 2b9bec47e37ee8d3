/*
 * Holds one battery reading for kotlinx serialization, where absent fields default to null and
 * charging defaults to false.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class BatteryDto(
    val pct: Int? = null,
    val voltage: Double? = null,
    val charging: Boolean = false,
    val ts: Long? = null,
)
