/*
 * Serializable record of attempts against maxAttempts, plus an optional lastTryAgeS and error.
 */
package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

@Serializable
data class RadioLeg(
    val attempts: Int,
    val maxAttempts: Int,
    val lastTryAgeS: Long?,
    val error: String?,
)
