/*
 * Carries a node's settings and sync state in serialized form, with @SerialName mapping snake_case
 * keys onto the Kotlin properties.
 */
package net.torveto.lauma.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only nodeId and intervalS have no defaults, so decoding fails when either is missing; any other
 * absent key falls back to false, 0 or null.
 */
@Serializable
data class ConfigDto(
    @SerialName("node_id") val nodeId: Long,
    @SerialName("interval_s") val intervalS: Int,
    @SerialName("gps_always_on") val gpsAlwaysOn: Boolean = false,
    val debug: Boolean = false,
    val synced: Boolean = false,
    val attempts: Int = 0,
    @SerialName("gave_up") val gaveUp: Boolean = false,
    @SerialName("max_attempts") val maxAttempts: Int = 0,
    @SerialName("last_try_age_s") val lastTryAgeS: Long? = null,
    @SerialName("confirmed_age_s") val confirmedAgeS: Long? = null,
    @SerialName("last_error") val lastError: String? = null,
)
