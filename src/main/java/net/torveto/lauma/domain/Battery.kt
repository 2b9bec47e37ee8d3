package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/** Battery charge reading. */
@Serializable
data class Battery(
    val percent: Int?,
    val volts: Double?,
    val charging: Boolean,
)
