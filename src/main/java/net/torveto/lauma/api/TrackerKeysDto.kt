/*
 * Serializable list of tracker keys; a missing trackers field decodes as an empty list.
 */
package net.torveto.lauma.api

import kotlinx.serialization.Serializable

@Serializable
data class TrackerKeysDto(val trackers: List<TrackerKeyDto> = emptyList())
