/*
 * Serializable bundle of an account, its devices and savedAt, which RosterStore.load returns.
 */
package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

@Serializable
data class Roster(
    val account: Account,
    val devices: List<Device>,
    val savedAt: Long,
)
