/*
 * Serializable description of a map tile layer with an optional attribution.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * maxZoom is read and written under the key max_zoom.
 */
@Serializable
data class TileLayerDto(
    val id: String,
    val label: String,
    @SerialName("max_zoom")
    val maxZoom: Int,
    val attribution: String? = null,
)
