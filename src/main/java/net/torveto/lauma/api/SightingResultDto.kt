/*
 * Serializable tally of stored and skipped sightings; each missing count decodes as zero.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class SightingResultDto(
    val stored: Int = 0,
    val skipped: Int = 0,
)
