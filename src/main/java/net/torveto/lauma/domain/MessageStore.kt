package net.torveto.lauma.domain

import kotlinx.coroutines.flow.Flow

/** Recent-message persistence boundary. */
interface MessageStore {
    fun recent(): Flow<List<Message>>
    suspend fun record(message: Message)
    /** Drop rows older than [cutoff]. */
    suspend fun prune(cutoff: Long)
    /**
     * Removes every row regardless of age, unlike prune.
     */
    suspend fun clear()
}
