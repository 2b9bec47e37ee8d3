package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

/** A map tile layer. */
@Serializable
data class TileLayer(
    val id: String,
    val label: String,
    val maxZoom: Int,
    val attribution: String,
)
