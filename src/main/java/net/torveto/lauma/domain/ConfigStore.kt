package net.torveto.lauma.domain

import kotlinx.coroutines.flow.StateFlow

/** Persists staged [PendingConfig] entries, keyed by node id. */
interface ConfigStore {
    /**
     * A map, so each node id holds at most one pending config.
     */
    val pending: StateFlow<Map<Long, PendingConfig>>

    fun set(config: PendingConfig)

    fun replace(config: PendingConfig)

    fun drop(nodeId: Long)

    fun clear()
}
